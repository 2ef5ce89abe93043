// Stand-in for MPAndroidChart's Transformer (com.github.mikephil.charting.utils): maps chart values
// to pixels (value range onto the content, then the touch matrix, then the content offset) and
// back.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private final Matrix mMatrixValueToPx = new Matrix();
    private final Matrix mMatrixOffset = new Matrix();
    private final Matrix mMatrixAll = new Matrix();
    private final Matrix mMatrixInverse = new Matrix();

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /**
     * Maps x in [xMin, xMin + deltaX] onto the content width and y in [yMin, yMin + deltaY] onto
     * the content height, y growing upwards.
     */
    public void prepareMatrixValuePx(float xMin, float deltaX, float deltaY, float yMin) {
        // A deltaX or deltaY of 0 leaves an infinite scale here, while MPAndroidChart's
        // Transformer sets an infinite scale to 0.
        float scaleX = mViewPortHandler.contentWidth() / deltaX;
        float scaleY = mViewPortHandler.contentHeight() / deltaY;
        mMatrixValueToPx.reset();
        mMatrixValueToPx.postTranslate(-xMin, -yMin);
        mMatrixValueToPx.postScale(scaleX, -scaleY);
        mMatrixValueToPx.postTranslate(0f, mViewPortHandler.contentHeight());
    }

    /** Moves the mapped values to the content's corner; inverted flips the y direction. */
    public void prepareMatrixOffset(boolean inverted) {
        mMatrixOffset.reset();
        if (inverted) {
            mMatrixOffset.setScale(1f, -1f);
            mMatrixOffset.postTranslate(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom());
        } else {
            mMatrixOffset.setTranslate(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop());
        }
    }

    private Matrix valueToPixelMatrix() {
        mMatrixAll.set(mMatrixValueToPx);
        mMatrixAll.postConcat(mViewPortHandler.getMatrixTouch());
        mMatrixAll.postConcat(mMatrixOffset);
        return mMatrixAll;
    }

    /** Converts (x, y) value pairs in place to pixels. */
    public void pointValuesToPixel(float[] pts) {
        valueToPixelMatrix().mapPoints(pts);
    }

    public void rectValueToPixel(RectF r) {
        valueToPixelMatrix().mapRect(r);
    }

    /** Converts (x, y) pixel pairs in place to values. */
    public void pixelsToValue(float[] pixels) {
        valueToPixelMatrix().invert(mMatrixInverse);
        mMatrixInverse.mapPoints(pixels);
    }
}
