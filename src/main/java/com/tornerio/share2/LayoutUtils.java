/*
 * Sets a view's size and its left and top margins by building fresh layout params that match the
 * parent layout's class.
 */
package com.tornerio.share2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 布局工具类
 */

public class LayoutUtils {
    /**
     * Replaces v's layout params with new ones of its parent's type.
     */
    public static void setMargins(View v, int l, int t, int width, int height) {
        // Any other margins, gravity or rules from the old params are lost. isInstance also
        // matches subclasses, so a ScrollView parent takes the FrameLayout branch, while a parent
        // of any other type, or none, leaves the view unchanged.
        if (LinearLayout.class.isInstance(v.getParent())) {
            //若父布局是LinearLayout，创建线性布局的布局参数
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
            p.leftMargin = l;
            p.topMargin = t;
            v.setLayoutParams(p);
        } else if (RelativeLayout.class.isInstance(v.getParent())) {

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);
            p.leftMargin = l;
            p.topMargin = t;
            v.setLayoutParams(p);
        } else if (FrameLayout.class.isInstance(v.getParent())) {

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
            p.leftMargin = l;
            p.topMargin = t;
            v.setLayoutParams(p);
        }
    }
}
