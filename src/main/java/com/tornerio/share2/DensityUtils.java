/*
 * Scales dp by the display density and adds 0.5 before truncating: 3dp at density 1.5 gives 4.5 +
 * 0.5, so 5px.
 */
package com.tornerio.share2;

import android.content.Context;

/**
 * Density-independent pixels to screen pixels.
 */
public class DensityUtils {

    public static int toPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
