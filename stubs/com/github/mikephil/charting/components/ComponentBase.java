// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components): a part of
// a chart (axis, legend, description) that can be switched off, with its text style.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

public abstract class ComponentBase {
    private boolean enabled = true;
    /**
     * Text colour and size stay at the library's defaults, with no setters for them.
     */
    protected int mTextColor = Color.BLACK;
    protected float mTextSize = Utils.convertDpToPixel(10f);

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /** Text size in pixels. */
    public float getTextSize() {
        return mTextSize;
    }
}
