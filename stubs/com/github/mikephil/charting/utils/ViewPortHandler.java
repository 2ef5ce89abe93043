// Stand-in for MPAndroidChart's ViewPortHandler (com.github.mikephil.charting.utils): the chart's
// content rectangle and its touch matrix (scroll and zoom), kept inside the allowed scale range
// and inside the content.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class ViewPortHandler {
    private final Matrix mMatrixTouch = new Matrix();
    private final RectF mContentRect = new RectF();
    private final float[] mValues = new float[9];
    private float mChartWidth;
    private float mChartHeight;
    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;
    private float mMinScaleY = 1f;
    private float mMaxScaleY = Float.MAX_VALUE;

    /** Sets the view size; the content rectangle is set by restrainViewPort. */
    public void setChartDimens(float width, float height) {
        // Only the size changes here, while MPAndroidChart's setChartDimens also keeps the current
        // offsets and recomputes the content rectangle from them.
        mChartWidth = width;
        mChartHeight = height;
    }

    /** Places the content rectangle inside the view with the given offsets in pixels. */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        // Edges are clamped here so the size never goes below zero, while MPAndroidChart does not
        // clamp them.
        mContentRect.set(offsetLeft, offsetTop,
                Math.max(offsetLeft, mChartWidth - offsetRight),
                Math.max(offsetTop, mChartHeight - offsetBottom));
        limitTransAndScale(mMatrixTouch);
    }

    public boolean hasChartDimens() {
        // Tests the content rectangle, while MPAndroidChart's hasChartDimens tests the view width
        // and height.
        return mContentRect.width() > 0 && mContentRect.height() > 0;
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    /** True when a pixel x is not left of the content (one pixel of tolerance for rounding). */
    public boolean isInBoundsLeft(float x) {
        return mContentRect.left <= x + 1f;
    }

    /** True when a pixel x is not right of the content (one pixel of tolerance for rounding). */
    public boolean isInBoundsRight(float x) {
        return x - 1f <= mContentRect.right;
    }

    public Matrix getMatrixTouch() {
        return mMatrixTouch;
    }

    /**
     * Takes newMatrix as the touch matrix, limits it to the allowed scale and to the content, writes
     * the limited matrix back into newMatrix and, if asked, redraws the chart.
     */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        mMatrixTouch.set(newMatrix);
        limitTransAndScale(mMatrixTouch);
        if (invalidate) {
            chart.invalidate();
        }
        newMatrix.set(mMatrixTouch);
        return newMatrix;
    }

    public void setMinMaxScaleX(float minScaleX, float maxScaleX) {
        mMinScaleX = Math.max(1f, minScaleX);
        // A maxScaleX of 0 caps zoom at minScaleX here, while MPAndroidChart takes 0 as no limit.
        mMaxScaleX = Math.max(mMinScaleX, maxScaleX);
        limitTransAndScale(mMatrixTouch);
    }

    /**
     * Clamps the scale to its limits and the translation so that the scaled content always covers
     * the content rectangle: with scale s and width w, a translation lies in [-(s - 1) * w, 0].
     */
    private void limitTransAndScale(Matrix matrix) {
        matrix.getValues(mValues);
        float scaleX = Math.min(Math.max(mMinScaleX, mValues[Matrix.MSCALE_X]), mMaxScaleX);
        float scaleY = Math.min(Math.max(mMinScaleY, mValues[Matrix.MSCALE_Y]), mMaxScaleY);
        float width = mContentRect.width();
        float height = mContentRect.height();
        mValues[Matrix.MSCALE_X] = scaleX;
        mValues[Matrix.MSCALE_Y] = scaleY;
        mValues[Matrix.MTRANS_X] = Math.min(Math.max(mValues[Matrix.MTRANS_X], -width * (scaleX - 1f)), 0f);
        mValues[Matrix.MTRANS_Y] = Math.min(Math.max(mValues[Matrix.MTRANS_Y], -height * (scaleY - 1f)), 0f);
        matrix.setValues(mValues);
    }
}
