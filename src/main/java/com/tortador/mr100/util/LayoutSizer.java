/*
 * Resizes a FrameLayout to a fraction of the display, changing the layout's own params object in
 * place and returning that same object.
 */
package com.tortador.mr100.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LayoutSizer {
    public static ViewGroup.LayoutParams sizeToScreen(Context context, FrameLayout layout){
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width =2*dm.widthPixels/3;
        // Integer division runs left to right: on a 1920x1080 display, width is 3840/3=1280 and
        // height is 2*1080/3=720, then 4*720/5=576.
        int height =  4*(2* dm.heightPixels/3 )/5; //玻璃高度要调整5:4
        layoutParams.width=width;
        layoutParams.height=height;

        return layoutParams;
    }
}
