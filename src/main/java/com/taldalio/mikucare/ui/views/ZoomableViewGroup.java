/*
 * FrameLayout that gives all its children one shared scale and translation. The scale detector
 * rescales around the pinch focus and the pan detector moves zoomed content; both end in
 * applyTransform, which clamps the translation and applies it to every child. setContentSize and
 * reset change the same state and apply it again, and a child added later gets the current
 * transform at once.
 */
package com.taldalio.mikucare.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame whose content can be zoomed with two fingers and, once zoomed, moved with one. The
 * content always covers the frame: it is never smaller than its own size (scale 1) and never
 * moved past its edges. While the group is disabled, touches pass through unchanged.
 */
public class ZoomableViewGroup extends FrameLayout {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    private float scale = MIN_SCALE;
    private float translateX;
    private float translateY;
    private int contentWidth;
    private int contentHeight;

    public ZoomableViewGroup(Context context) {
        this(context, null);
    }

    public ZoomableViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The result is clamped to 1..4, e.g. 3.5 times a factor of 1.5 gives 4, not 5.25.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // The point under the fingers stays where it is.
                float factor = newScale / scale;
                // With the pivot at the top left, a content point x is drawn at translateX + x *
                // scale; keeping the focus fixed gives this, e.g. focus 100, translateX 0, scale 1
                // to 2 gives translateX -100.
                translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * factor;
                translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * factor;
                scale = newScale;
                applyTransform();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At scale 1 the content already fills the frame, so the drag is refused and left
                // to the children.
                if (scale <= MIN_SCALE) {
                    return false;
                }
                // distanceX is the previous position minus the current one, so subtracting it
                // makes the content follow the finger.
                translateX -= distanceX;
                translateY -= distanceY;
                applyTransform();
                return true;
            }
        });
    }

    /**
     * The size of the content at scale 1, which bounds how far it can be moved.
     */
    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        applyTransform();
    }

    /**
     * Back to scale 1 with no offset.
     */
    public void reset() {
        scale = MIN_SCALE;
        translateX = 0;
        translateY = 0;
        applyTransform();
    }

    /**
     * Takes over a gesture from the children once it is a pinch, or a drag of zoomed content.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        boolean panning = panDetector.onTouchEvent(event);
        // A second pointer is enough to intercept, so a pinch is taken from the children before
        // the scale detector has recognised it.
        return event.getPointerCount() > 1 || scaleDetector.isInProgress() || panning;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here once it has started.
        return true;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        transform(child);
    }

    private void applyTransform() {
        // Until a positive content size is set, the frame's own size is used as the content size.
        int width = contentWidth > 0 ? contentWidth : getWidth();
        int height = contentHeight > 0 ? contentHeight : getHeight();
        // Each translation is kept between frame size minus scaled content size and 0, so no gap
        // opens at any edge; e.g. frame 400, content 400, scale 2 keeps translateX within -400..0.
        translateX = Math.max(Math.min(0, getWidth() - width * scale), Math.min(0, translateX));
        translateY = Math.max(Math.min(0, getHeight() - height * scale), Math.min(0, translateY));
        for (int i = 0; i < getChildCount(); i++) {
            transform(getChildAt(i));
        }
    }

    private void transform(View child) {
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        child.setTranslationX(translateX);
        child.setTranslationY(translateY);
    }
}
