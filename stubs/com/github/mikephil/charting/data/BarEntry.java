// Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting.data): a bar, either one
// value or a stack of values drawn on top of each other (its y is then the stack's sum).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        yVals = null;
    }

    public BarEntry(float x, float[] vals) {
        super(x, 0f);
        yVals = vals;
        float sum = 0f;
        // A null array throws here, whereas the library's BarEntry takes it as a sum of 0.
        for (float v : vals) {
            sum += v;
        }
        setY(sum);
    }

    /** The stacked values, or null for a single bar. */
    public float[] getYVals() {
        return yVals;
    }

    /** Lowest point of the bar: the sum of its negative stack parts, or min(y, 0). */
    public float getLow() {
        if (yVals == null) {
            return Math.min(getY(), 0f);
        }
        float negative = 0f;
        for (float v : yVals) {
            if (v < 0f) negative += v;
        }
        return negative;
    }

    /** Highest point of the bar: the sum of its positive stack parts, or max(y, 0). */
    public float getHigh() {
        if (yVals == null) {
            return Math.max(getY(), 0f);
        }
        float positive = 0f;
        for (float v : yVals) {
            if (v > 0f) positive += v;
        }
        return positive;
    }
}
