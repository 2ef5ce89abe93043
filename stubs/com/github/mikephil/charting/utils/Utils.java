// Stand-in for MPAndroidChart's Utils (com.github.mikephil.charting.utils): the dp conversion the
// renderers use and the number format of axis labels and value texts.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public final class Utils {
    private Utils() {
    }

    /** Converts density-independent pixels to pixels with the display's density. */
    public static float convertDpToPixel(float dp) {
        // No Utils.init is needed here, while MPAndroidChart returns dp unchanged until init is
        // called.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Whole numbers without decimals, others with one: 12 gives "12", 12.345 gives "12.3". */
    public static String formatValue(float value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e9f) {
            return String.valueOf((long) value);
        }
        return String.format(java.util.Locale.US, "%.1f", value);
    }
}
