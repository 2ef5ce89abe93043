// Stand-in for MPAndroidChart's CombinedChartRenderer (com.github.mikephil.charting.renderer): draws
// a CombinedChart's bars and lines in the chart's draw order.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CombinedChartRenderer extends DataRenderer {
    private final CombinedChart mChart;
    private final BarChartRenderer mBarRenderer;
    private final LineChartRenderer mLineRenderer;

    public CombinedChartRenderer(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mBarRenderer = new BarChartRenderer(chart, animator, viewPortHandler);
        mLineRenderer = new LineChartRenderer(chart, animator, viewPortHandler);
    }

    private DataRenderer rendererFor(CombinedChart.DrawOrder order) {
        // Any order but BAR goes to the line renderer, while the library keeps one renderer per
        // kind of data and builds only those whose data exists.
        return order == CombinedChart.DrawOrder.BAR ? mBarRenderer : mLineRenderer;
    }

    @Override
    public void drawData(Canvas c) {
        for (CombinedChart.DrawOrder order : mChart.getDrawOrder()) {
            rendererFor(order).drawData(c);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        for (CombinedChart.DrawOrder order : mChart.getDrawOrder()) {
            rendererFor(order).drawValues(c);
        }
    }
}
