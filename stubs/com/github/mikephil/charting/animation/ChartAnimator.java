// Stand-in for MPAndroidChart's ChartAnimator (com.github.mikephil.charting.animation): the share
// of the data drawn along x and y (1 = all of it). Nothing in the app animates a chart, so both
// phases stay at 1.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    private final float phaseX = 1f;
    private final float phaseY = 1f;

    public float getPhaseX() {
        return phaseX;
    }

    public float getPhaseY() {
        return phaseY;
    }
}
