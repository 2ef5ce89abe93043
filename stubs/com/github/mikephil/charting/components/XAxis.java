// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components): the horizontal
// axis, labelled below the content.
package com.github.mikephil.charting.components;

/**
 * Has no position setting, unlike the library's XAxis.
 */
public class XAxis extends AxisBase {
    private boolean avoidFirstLastClipping;

    /** Keeps the first and last labels inside the chart instead of centring them on their value. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
