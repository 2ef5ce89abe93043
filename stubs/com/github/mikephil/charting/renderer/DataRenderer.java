// Stand-in for MPAndroidChart's DataRenderer (com.github.mikephil.charting.renderer): draws a
// chart's data into its view port.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class DataRenderer {
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Paint mRenderPaint;
    protected Paint mValuePaint;

    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setColor(Color.rgb(63, 63, 63));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        // Used as is for every set, while the library restyles this paint with each set's value
        // text size, typeface and colour.
        mValuePaint.setTextSize(Utils.convertDpToPixel(9f));
    }

    /** Draws the data; the chart clips the canvas to the content first. */
    public abstract void drawData(Canvas c);

    /** Draws the value texts of the data sets that ask for them. */
    public abstract void drawValues(Canvas c);
}
