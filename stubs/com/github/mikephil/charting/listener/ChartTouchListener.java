// Stand-in for MPAndroidChart's ChartTouchListener (com.github.mikephil.charting.listener): turns a
// chart's touches into drags (with deceleration after the finger lifts), pinch zoom, double-tap
// zoom and taps, moving the chart's touch matrix and reporting each to its gesture listener.
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class ChartTouchListener extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {

    public enum ChartGesture {
        NONE, DRAG, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    private final BarLineChartBase<?> mChart;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final float mTouchSlop;
    private final Matrix mMatrix = new Matrix();
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private VelocityTracker mVelocityTracker;
    private MotionEvent mCurrentEvent;
    private MotionEvent mDecelerationEvent;
    private float mLastX, mLastY;
    private float mVelocityX, mVelocityY;
    private long mDecelerationLastTime;

    public ChartTouchListener(BarLineChartBase<?> chart) {
        mChart = chart;
        mGestureDetector = new GestureDetector(chart.getContext(), this);
        mScaleDetector = new ScaleGestureDetector(chart.getContext(), this);
        mTouchSlop = ViewConfiguration.get(chart.getContext()).getScaledTouchSlop();
    }

    private OnChartGestureListener listener() {
        return mChart.getOnChartGestureListener();
    }

    private ViewPortHandler viewPort() {
        return mChart.getViewPortHandler();
    }

    /**
     * The library's onTouch also takes the View, as View.OnTouchListener requires, and this one is
     * called with the event alone.
     */
    public boolean onTouch(MotionEvent event) {
        mCurrentEvent = event;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        mGestureDetector.onTouchEvent(event);
        if (mChart.isScaleXEnabled() || mChart.isScaleYEnabled()) {
            mScaleDetector.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopDeceleration();
                mLastX = event.getX();
                mLastY = event.getY();
                mLastGesture = ChartGesture.NONE;
                if (listener() != null) listener().onChartGestureStart(event, mLastGesture);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && mLastGesture != ChartGesture.PINCH_ZOOM) {
                    drag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mLastGesture == ChartGesture.DRAG && mChart.isDragDecelerationEnabled()) {
                    // The library caps the velocity and starts deceleration only above the minimum
                    // fling velocity, while here every drag that ends decelerates.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    mVelocityX = mChart.isDragXEnabled() ? mVelocityTracker.getXVelocity() : 0f;
                    mVelocityY = mChart.isDragYEnabled() ? mVelocityTracker.getYVelocity() : 0f;
                    mDecelerationEvent = MotionEvent.obtain(event);
                    mDecelerationLastTime = AnimationUtils.currentAnimationTimeMillis();
                    mChart.postInvalidateOnAnimation();
                }
                endGesture(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                endGesture(event);
                break;
            default:
                break;
        }
        return true;
    }

    private void drag(MotionEvent event) {
        float dX = mChart.isDragXEnabled() ? event.getX() - mLastX : 0f;
        float dY = mChart.isDragYEnabled() ? event.getY() - mLastY : 0f;
        if (mLastGesture != ChartGesture.DRAG) {
            // The library waits for a drag trigger distance of 3 dp rather than the system touch
            // slop.
            if (Math.abs(dX) < mTouchSlop && Math.abs(dY) < mTouchSlop) {
                return;
            }
            mLastGesture = ChartGesture.DRAG;
            if (mChart.getParent() != null) {
                mChart.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        mLastX = event.getX();
        mLastY = event.getY();
        translate(event, dX, dY);
    }

    private void translate(MotionEvent event, float dX, float dY) {
        if (dX == 0f && dY == 0f) {
            return;
        }
        mMatrix.set(viewPort().getMatrixTouch());
        mMatrix.postTranslate(dX, dY);
        viewPort().refresh(mMatrix, mChart, true);
        if (listener() != null) listener().onChartTranslate(event, dX, dY);
    }

    private void endGesture(MotionEvent event) {
        if (listener() != null) listener().onChartGestureEnd(event, mLastGesture);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        if (mChart.getParent() != null) {
            mChart.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * One frame of deceleration after a drag: the speed is multiplied by the chart's friction
     * coefficient every frame, and the move ends once it falls under one pixel per second.
     */
    public void computeScroll() {
        if (mDecelerationEvent == null) {
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        float seconds = (now - mDecelerationLastTime) / 1000f;
        mDecelerationLastTime = now;
        float friction = mChart.getDragDecelerationFrictionCoef();
        mVelocityX *= friction;
        mVelocityY *= friction;
        translate(mDecelerationEvent, mVelocityX * seconds, mVelocityY * seconds);
        // The library keeps decelerating down to 0.01 pixels per second, not 1.
        if (Math.abs(mVelocityX) >= 1f || Math.abs(mVelocityY) >= 1f) {
            mChart.postInvalidateOnAnimation();
        } else {
            stopDeceleration();
        }
    }

    private void stopDeceleration() {
        if (mDecelerationEvent != null) {
            mDecelerationEvent.recycle();
            mDecelerationEvent = null;
        }
        mVelocityX = 0f;
        mVelocityY = 0f;
    }

    private void zoom(float scaleX, float scaleY, float x, float y) {
        mMatrix.set(viewPort().getMatrixTouch());
        mMatrix.postScale(scaleX, scaleY, x - viewPort().contentLeft(), y - viewPort().contentTop());
        viewPort().refresh(mMatrix, mChart, true);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        mLastGesture = ChartGesture.PINCH_ZOOM;
        float scaleX = 1f;
        float scaleY = 1f;
        if (mChart.isPinchZoomEnabled()) {
            scaleX = mChart.isScaleXEnabled() ? detector.getScaleFactor() : 1f;
            scaleY = mChart.isScaleYEnabled() ? detector.getScaleFactor() : 1f;
        } else {
            if (mChart.isScaleXEnabled() && detector.getPreviousSpanX() > 0f) {
                scaleX = detector.getCurrentSpanX() / detector.getPreviousSpanX();
            }
            if (mChart.isScaleYEnabled() && detector.getPreviousSpanY() > 0f) {
                scaleY = detector.getCurrentSpanY() / detector.getPreviousSpanY();
            }
        }
        zoom(scaleX, scaleY, detector.getFocusX(), detector.getFocusY());
        if (listener() != null) listener().onChartScale(mCurrentEvent, scaleX, scaleY);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The library reports the single tap from onSingleTapUp and then highlights the touched
        // value, while here the report waits for the double-tap timeout and nothing is
        // highlighted.
        mLastGesture = ChartGesture.SINGLE_TAP;
        if (listener() != null) listener().onChartSingleTapped(e);
        return true;
    }

    /** Zooms in 1.4 times around the tap on the axes that may scale. */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mLastGesture = ChartGesture.DOUBLE_TAP;
        if (mChart.isDoubleTapToZoomEnabled()) {
            zoom(mChart.isScaleXEnabled() ? 1.4f : 1f, mChart.isScaleYEnabled() ? 1.4f : 1f, e.getX(), e.getY());
        }
        if (listener() != null) listener().onChartDoubleTapped(e);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mLastGesture = ChartGesture.LONG_PRESS;
        if (listener() != null) listener().onChartLongPressed(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Unlike the library, mLastGesture is not set to FLING here.
        if (listener() != null && e1 != null) listener().onChartFling(e1, e2, velocityX, velocityY);
        return true;
    }
}
