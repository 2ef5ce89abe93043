// Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting.data): bars with plain
// colours or per-segment gradients.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private GradientColor gradientColor;
    private List<GradientColor> gradientColors;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    @Override
    protected float lowOf(BarEntry e) {
        // For a single bar the bounds here always reach zero, whereas the library's BarDataSet
        // uses its y alone.
        return e.getLow();
    }

    @Override
    protected float highOf(BarEntry e) {
        return e.getHigh();
    }

    @Override
    public int getBarBorderColor() {
        return Color.BLACK;
    }

    /** Border width in dp; 0 draws no border. */
    @Override
    public float getBarBorderWidth() {
        return 0f;
    }

    @Override
    public int getBarShadowColor() {
        return Color.rgb(215, 215, 215);
    }

    /** The gradient for all bars, or null when the set has none. */
    @Override
    public GradientColor getGradientColor() {
        return gradientColor;
    }

    @Override
    public List<GradientColor> getGradientColors() {
        return gradientColors;
    }

    /** One gradient per drawn bar segment, reused from the start when there are more segments. */
    @Override
    public GradientColor getGradientColor(int index) {
        return gradientColors.get(index % gradientColors.size());
    }

    public void setGradientColors(List<GradientColor> gradientColors) {
        this.gradientColors = gradientColors;
    }
}
