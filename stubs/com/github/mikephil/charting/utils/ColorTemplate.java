// Stand-in for MPAndroidChart's ColorTemplate (com.github.mikephil.charting.utils): the one
// colour the app takes from it.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public final class ColorTemplate {
    private ColorTemplate() {
    }

    /** Android's holo blue (#33B5E5). */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
