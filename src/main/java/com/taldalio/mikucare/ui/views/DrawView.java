/*
 * Keeps four anchors both as fractions of the view size (percentages) and as pixel positions
 * (points). init turns the fractions into pixels and runs again from onSizeChanged and setCorners,
 * so the pixels follow the current size. onTouchEvent picks an anchor on ACTION_DOWN and moves it
 * on ACTION_MOVE. onDraw outlines and fills the shape joining the anchors in index order, and
 * getROI turns the pixels back into rounded fractions plus the enclosed share of the view.
 */
package com.taldalio.mikucare.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.math.RoundingMode;

import timber.log.Timber;

/**
 * Custom view for selecting a four-cornered region of interest.
 *
 * Defines 4 anchors placed as a rectangle in the view, initially at 20% and 80% of the view size.
 * A touch is assigned to an anchor when it is within 80 pixels of it.
 * Each anchor can only be dragged within its own quadrant of the view, keeping 80 pixels from the outer edges.
 */
public class DrawView extends View {

    /**
     * Indexed 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right; these fractions persist
     * across resizes while points is rebuilt from them.
     */
    private final PointF[] percentages = new PointF[4];
    private final Point[] points = new Point[4];
    /**
     * Anchor being dragged, or -1 when the last ACTION_DOWN hit none; ACTION_MOVE only moves an
     * anchor when this is 0 to 3.
     */
    private int ballIndex = 0;

    /* default rectangle size for new drawing */
    private final static int DEFAULT_HEIGHT = 30;
    private final static int DEFAULT_WIDTH = 30;
    /* circle size */
    private final static int BALL_RADIUS = 40;
    private final static int BALL_INNER_RADIUS = 20;

    private Paint paint;
    private Path path;

    public DrawView(Context context) {
        super(context);
        init();
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        setFocusable(true);
        // initialize view size at percentage or 0.2-> 0.8
        if (percentages[0] == null) {
            percentages[0] = new PointF(0.2f, 0.2f);
            percentages[1] = new PointF(0.2f, 0.8f);
            percentages[2] = new PointF(0.8f, 0.8f);
            percentages[3] = new PointF(0.8f, 0.2f);
        }
        // Called from a constructor, the view has no size yet, so every point starts at 0,0 until
        // onSizeChanged runs init again. Example: at 1000 by 500, anchor 2 at 0.8,0.8 lands on
        // 800,400.
        int w = getWidth();
        int h = getHeight();

        points[0] = new Point();
        points[0].x = (int) (percentages[0].x*w);
        points[0].y = (int) (percentages[0].y*h);

        points[1] = new Point();
        points[1].x = (int) (percentages[1].x*w);
        points[1].y = (int) (percentages[1].y*h);

        points[2] = new Point();
        points[2].x = (int) (percentages[2].x*w);
        points[2].y = (int) (percentages[2].y*h);

        points[3] = new Point();
        points[3].x = (int) (percentages[3].x*w);
        points[3].y = (int) (percentages[3].y*h);

        path = new Path();
        Timber.d("initializing path: %s", path);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(points[3]==null) {
            return;
        }

        int minx = points[0].x;
        int miny = points[0].y;
        int maxx, maxy;
        maxx = points[0].x;
        maxy = points[0].y;

        for(int i=1; i<points.length; ++i) {
            minx = Math.min(minx, points[i].x);
            miny = Math.min(miny, points[i].y);
            maxx = Math.max(maxx, points[i].x);
            maxy = Math.max(maxy, points[i].y);
        }

        path.reset();
        path.moveTo(points[0].x, points[0].y);
        path.lineTo(points[1].x, points[1].y);
        path.lineTo(points[2].x, points[2].y);
        path.lineTo(points[3].x, points[3].y);
        path.close();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);

        // Draws a thin outline, then fills the same path with a translucent version of that color,
        // then marks each anchor with a solid dot of BALL_INNER_RADIUS.
        paint.setColor(Color.parseColor("#ff5a7e"));
        paint.setStrokeWidth(2);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#19ff5a7e"));
        paint.setStrokeWidth(0);
        canvas.drawPath(path, paint);

        paint.setColor(Color.parseColor("#ff5a7e"));

        paint.setStrokeWidth(0);
        for(Point p: points) {
            canvas.drawCircle(p.x, p.y, BALL_INNER_RADIUS, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int tx = (int) event.getX();
        int ty = (int) event.getY();

        Timber.d("touch event x=" + tx + " y=" + ty);

        // Clamping keeps a finger dragged outside the view mapped to an edge position.
        tx = Math.min(Math.max(tx, 0), getWidth());
        ty = Math.min(Math.max(ty, 0), getHeight());

        if(action == MotionEvent.ACTION_DOWN) {
            if(points[0] == null){
                // initialize four corner as a default rectangle
                // 0: top left
                // 1: bottom left
                // 2: bottom right
                // 3: top right
                // 2 is selected by default to adjust rectangle to new user defined region.
                points[0] = new Point();
                points[0].x = tx;
                points[0].y = ty;

                points[1] = new Point();
                points[1].x = tx;
                points[1].y = ty + DEFAULT_HEIGHT;

                points[2] = new Point();
                points[2].x = tx + DEFAULT_WIDTH;
                points[2].y = ty + DEFAULT_HEIGHT;

                points[3] = new Point();
                points[3].x = tx + DEFAULT_WIDTH;
                points[3].y = ty;

                ballIndex = 2;
                invalidate();
                return true;
            }
            // The first anchor in index order closer than 80 pixels wins; if none is hit, later
            // moves are ignored. Example: a touch at 230,215 is about 34 pixels from 200,200, so
            // anchor 0 is picked.
            ballIndex = -1;
            // find the selected point for corner adjust
            for(int i=0; i<points.length; ++i) {
                Point circle = points[i];
                int cx = circle.x;
                int cy = circle.y;
                int dx = cx - tx;
                int dy = cy - ty;
                double size = Math.sqrt(dx * dx + dy * dy);
                if(size < 2*40) {
                    ballIndex = i;
                    invalidate();
                    return true;
                }
            }
        }
        else if(action == MotionEvent.ACTION_MOVE) {
            if(ballIndex > -1) {
                // limit the move range to adjacent edges.
                int canvasWidth = getWidth();
                int canvasHeight = getHeight();

                // Each clamp keeps an anchor in its own half, between 80 pixels from the outer
                // edge and 40 pixels short of the centre line. Example at width 1000: left x lies
                // in 80..460 and right x in 540..920, so a touch at x=10 puts a left anchor at 80.
                // Math.min runs last, so on a view too small for both bounds the upper bound wins.
                int leftx = Math.min(Math.max(tx, BALL_RADIUS*2), canvasWidth/2-BALL_RADIUS);

                int topy = Math.min(Math.max(ty, BALL_RADIUS*2), canvasHeight/2-BALL_RADIUS);

                int bottomy = Math.min(Math.max(ty, canvasHeight/2+BALL_RADIUS), canvasHeight-BALL_RADIUS*2);
                int rightx = Math.min(Math.max(tx, canvasWidth/2+BALL_RADIUS), canvasWidth-BALL_RADIUS*2);

                if(ballIndex == 0) {
                    points[ballIndex].x = leftx;
                    points[ballIndex].y = topy;
                }
                else if(ballIndex == 1) {
                    points[ballIndex].x = leftx;
                    points[ballIndex].y = bottomy;
                }
                else if(ballIndex == 2) {
                    points[ballIndex].x = rightx;
                    points[ballIndex].y = bottomy;
                }
                else if(ballIndex == 3) {
                    points[ballIndex].x = rightx;
                    points[ballIndex].y = topy;
                }
                invalidate();
            }
        }

        invalidate();
        // Returning true for every action keeps the view receiving the rest of the gesture.
        return true;
    }

    /**
     * Re-running init recomputes the pixel anchors from the stored fractions, so the region keeps
     * its relative shape at the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // adjust the view positions and drawings.
        init();
    }

    public ROI getROI() {
        // Each fraction is pixel position over size, rounded half-up to two decimals; BigDecimal
        // keeps the float's binary error, so 200/1000 becomes 0.20000000298... before rounding to
        // 0.20.
        PointF[] percentages_ = new PointF[4];
        int w = getWidth();
        int h = getHeight();
        for(int i=0; i<points.length; ++i) {
            PointF p = new PointF((float)points[i].x/w, (float)points[i].y/h);
            BigDecimal px = new BigDecimal(p.x).setScale(2, RoundingMode.HALF_UP);
            BigDecimal py = new BigDecimal(p.y).setScale(2, RoundingMode.HALF_UP);
            PointF p2 = new PointF((float) px.doubleValue(), (float) py.doubleValue());
            percentages_[i] = p2;
        }

        // Example: the default rectangle on a 1000 by 1000 view encloses 600 by 600, so the share
        // is 360000 / 1000000 = 0.36.
        float area = (float)area(points);
        float total = (float)area(new Point[] {new Point(0, 0), new Point(0, h), new Point(w, h),new Point(w, 0),});

        return new ROI(percentages_, area/total);
    }

    public void setCorners(PointF[] corners) {
        // Copies the given PointF objects into percentages by index; more than four entries throws
        // ArrayIndexOutOfBoundsException, fewer leaves the remaining fractions as they were.
        for(int i=0; i<corners.length; ++i) {
            Timber.d("set percentage to %s,%s", corners[i].x, corners[i].y);
            percentages[i] = corners[i];
        }
        init();
    }

    // polygon area by the shoelace formula, fanning out from the first point
    private static double area(Point[] p) {
        // Sums cross products of triangles p0, p[i], p[i+1]; the absolute value makes winding
        // irrelevant. Example with 0,0 0,10 10,10 10,0: terms -100 and -100 give 100. Fewer than
        // three points give 0.
        double area = 0;
        for (int i = 1, n = p.length - 1; i < n; ++i)
            area += (double) (p[i].x - p[0].x) * (p[i+1].y - p[0].y) - (double) (p[i+1].x - p[0].x) * (p[i].y - p[0].y);
        return Math.abs(area) / 2d;
    }

    public static class ROI {
        public final PointF[] corners;
        public final float area;

        public ROI(PointF[] percentages, float area) {
            corners = percentages;
            this.area = area;
        }
    }
}
