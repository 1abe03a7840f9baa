/*
 * Static helpers that read orientation and display size from the given Context's current
 * resources. The private constructor keeps the class from being instantiated.
 */
package com.lantavel.mariahcarey.christmas;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width as in portrait, that is the shorter side of the display, in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same value in either orientation: a 1080x1920 display
        // yields 1080 whether or not it is rotated.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
