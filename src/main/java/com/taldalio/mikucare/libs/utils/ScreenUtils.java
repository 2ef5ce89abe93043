/*
 * Converts between screen units: it reads the default display's width in pixels and scales between
 * density-independent and physical pixels using the display density.
 */
package com.taldalio.mikucare.libs.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * This is a utility class for phones to easily grab the size of the screen.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Multiplies by densityDpi / 160, so at 480 dpi 10 dp becomes 30 px; the cast drops any
     * fraction, and pxToDp divides by the same factor.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static int pxToDp(Context context, int px) {
        return (int) (px / (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }
}
