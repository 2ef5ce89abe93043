// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components): what an axis
// draws (line, grid lines, labels) and an optional fixed range that replaces the data's.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase extends ComponentBase {
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean drawLimitLinesBehindData;
    private boolean customMin;
    private boolean customMax;
    private float axisMinimum;
    private float axisMaximum;
    /**
     * Fixed at six with no setter, whereas the library's setLabelCount can change it.
     */
    private final int labelCount = 6;
    private final int gridColor = Color.GRAY;
    private final int axisLineColor = Color.GRAY;

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** Where limit lines would go; the app adds none, so this only records the choice. */
    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }

    /** Fixes the low end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        customMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        axisMaximum = max;
    }

    /** The fixed minimum, or the last range the chart computed when none is fixed. */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Sets the range from the data, keeping a fixed end where one was set. */
    public void calculate(float dataMin, float dataMax) {
        // Free ends take the data values unpadded, whereas the library widens them by spaceMin and
        // spaceMax.
        float min = customMin ? axisMinimum : dataMin;
        float max = customMax ? axisMaximum : dataMax;
        if (max - min == 0f) {
            // a flat range gets one unit on each free side so it can be drawn
            if (!customMax) max += 1f;
            if (!customMin) min -= 1f;
            if (max - min == 0f) max += 1f;
        }
        axisMinimum = min;
        axisMaximum = max;
    }

    public float getAxisRange() {
        return axisMaximum - axisMinimum;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }
}
