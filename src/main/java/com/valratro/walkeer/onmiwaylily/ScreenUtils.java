package com.valratro.walkeer.onmiwaylily;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts used to lay out columns.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A tablet is a screen whose smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width in pixels of the display held in portrait, that is the smaller of its sides.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
