// Stand-in for MPAndroidChart's LineChartRenderer (com.github.mikephil.charting.renderer): draws
// each line data set as a straight-segment path through its points in view, optionally filled down
// to the bottom of the content and with circles on the points.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends DataRenderer {
    private final LineDataProvider mChart;
    private final Path mPath = new Path();
    /** Index of the first entry in the last visiblePoints result. */
    private int mFrom;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) {
            return;
        }
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 1 || (set.getEntryCount() == 1 && set.isDrawCirclesEnabled())) {
                drawDataSet(c, set);
            }
        }
    }

    /** Pixel positions of the entries from one left of the view to one right of it. */
    private float[] visiblePoints(ILineDataSet set, Transformer trans) {
        float[] edges = {mViewPortHandler.contentLeft(), 0f, mViewPortHandler.contentRight(), 0f};
        trans.pixelsToValue(edges);
        int count = Math.min((int) Math.ceil(set.getEntryCount() * mAnimator.getPhaseX()), set.getEntryCount());
        int from = Math.max(0, firstIndexAtOrAfter(set, edges[0], count) - 1);
        int to = Math.min(count - 1, firstIndexAtOrAfter(set, edges[2], count));
        mFrom = from;
        if (to < from) {
            return new float[0];
        }
        float[] pts = new float[(to - from + 1) * 2];
        for (int i = from; i <= to; i++) {
            Entry e = set.getEntryForIndex(i);
            pts[(i - from) * 2] = e.getX();
            pts[(i - from) * 2 + 1] = e.getY() * mAnimator.getPhaseY();
        }
        trans.pointValuesToPixel(pts);
        return pts;
    }

    /** Binary search over the first count entries, which are in x order. */
    private static int firstIndexAtOrAfter(ILineDataSet set, float x, int count) {
        int lo = 0;
        int hi = count;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (set.getEntryForIndex(mid).getX() < x) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    private void drawDataSet(Canvas c, ILineDataSet set) {
        float[] pts = visiblePoints(set, mChart.getTransformer(set.getAxisDependency()));
        if (pts.length < 2) {
            return;
        }
        mRenderPaint.setShader(null);
        mPath.reset();
        mPath.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            mPath.lineTo(pts[i], pts[i + 1]);
        }

        if (set.isDrawFilledEnabled() && pts.length >= 4) {
            Path fill = new Path(mPath);
            // The library fills down to its fill formatter's line, by default zero when the data
            // crosses it, and draws the fill at alpha 85.
            fill.lineTo(pts[pts.length - 2], mViewPortHandler.contentBottom());
            fill.lineTo(pts[0], mViewPortHandler.contentBottom());
            fill.close();
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(set.getFillColor());
            c.drawPath(fill, mRenderPaint);
        }

        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
        mRenderPaint.setColor(set.getColor());
        c.drawPath(mPath, mRenderPaint);

        if (set.isDrawCirclesEnabled()) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            // The library's default circle radius is 8 dp, with a 4 dp hole drawn in the middle.
            float radius = Utils.convertDpToPixel(4f);
            for (int i = 0; i < pts.length; i += 2) {
                mRenderPaint.setColor(set.getColor(i / 2));
                c.drawCircle(pts[i], pts[i + 1], radius, mRenderPaint);
            }
        }
        mRenderPaint.setStyle(Paint.Style.FILL);
    }

    /** Writes each point's value just above it. */
    @Override
    public void drawValues(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) {
            return;
        }
        // The library offsets the text by the set's circle radius times 1.75, halved when circles
        // are off.
        float gap = Utils.convertDpToPixel(5f);
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled() || set.getEntryCount() == 0) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            float[] pts = visiblePoints(set, trans);
            for (int i = 0; i < pts.length; i += 2) {
                Entry e = set.getEntryForIndex(mFrom + i / 2);
                c.drawText(Utils.formatValue(e.getY()), pts[i], pts[i + 1] - gap, mValuePaint);
            }
        }
    }
}
