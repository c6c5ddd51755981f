/*
 * Converts dp to px with the screen's density bucket over 160 dpi; for example, 48 dp at 480 dpi
 * gives 144 px.
 */
package com.zalvono.dschat.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp / px conversion with the context's display density.
 */
public final class PixelUtil {

    private PixelUtil() {
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The float cast keeps the fraction: 213 dpi gives 1.33125, not 1.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
