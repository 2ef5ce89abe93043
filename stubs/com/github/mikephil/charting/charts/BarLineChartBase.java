// Stand-in for MPAndroidChart's BarLineChartBase (com.github.mikephil.charting.charts): the view
// behind BarChart, LineChart and CombinedChart. It fits the data's x and y ranges (or the axes'
// fixed ranges) into its content area, shows a visible x range that can be fixed and scrolled,
// and draws the axes, the data through its renderer, and a text when there is no data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected DataRenderer mRenderer;
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    /**
     * The legend and the description are kept for their getters and setters but are never drawn
     * here, while MPAndroidChart draws both by default.
     */
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private final ChartTouchListener mTouchListener;
    private OnChartGestureListener mGestureListener;

    private String mNoDataText = "No chart data available.";
    private boolean mDrawGridBackground;
    private boolean mDrawBorders;
    private boolean mDrawMarkers = true;
    private boolean mTouchEnabled = true;
    private boolean mDragXEnabled = true;
    private boolean mDragYEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoomEnabled;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mDragDecelerationEnabled = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private float mMinOffset = 15f;
    private float[] mCustomOffsets;
    private float mVisibleXRangeMinimum;
    private float mVisibleXRangeMaximum;
    private Float mPendingMoveX;

    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNoDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRenderer = createRenderer();
        mTouchListener = new ChartTouchListener(this);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mNoDataPaint.setColor(Color.rgb(247, 189, 51));
        mNoDataPaint.setTextAlign(Paint.Align.CENTER);
        mNoDataPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    protected abstract DataRenderer createRenderer();

    /** Room left and right of the outermost x values, in x units (half a bar for bar charts). */
    protected float xPadding() {
        return 0f;
    }

    public void setData(T data) {
        mData = data;
        prepare();
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Takes in changes made to the data after setData. */
    public void notifyDataSetChanged() {
        prepare();
        invalidate();
    }

    /**
     * Data with no entries counts as no data here, so the chart shows the no-data text and passes
     * touches on to View. MPAndroidChart does this only when the data itself is null and otherwise
     * draws an empty chart.
     */
    private boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    /** Recomputes the axis ranges, the content area, the zoom limits and the value-to-pixel maps. */
    protected void prepare() {
        if (hasData()) {
            mXAxis.calculate(mData.getXMin() - xPadding(), mData.getXMax() + xPadding());
            mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
            mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
        } else {
            mXAxis.calculate(0f, 1f);
            mAxisLeft.calculate(0f, 1f);
            mAxisRight.calculate(0f, 1f);
        }
        float xRange = mXAxis.getAxisRange();
        mViewPortHandler.setMinMaxScaleX(
                mVisibleXRangeMaximum > 0f ? xRange / mVisibleXRangeMaximum : 1f,
                mVisibleXRangeMinimum > 0f ? xRange / mVisibleXRangeMinimum : Float.MAX_VALUE);
        calculateOffsets();
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), xRange, mAxisLeft.getAxisRange(), mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), xRange, mAxisRight.getAxisRange(), mAxisRight.getAxisMinimum());
        mLeftAxisTransformer.prepareMatrixOffset(isInverted(YAxis.AxisDependency.LEFT));
        mRightAxisTransformer.prepareMatrixOffset(isInverted(YAxis.AxisDependency.RIGHT));
        if (mPendingMoveX != null && mViewPortHandler.hasChartDimens()) {
            applyMoveViewToX(mPendingMoveX);
        }
    }

    private void calculateOffsets() {
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        if (mCustomOffsets != null) {
            mViewPortHandler.restrainViewPort(mCustomOffsets[0], mCustomOffsets[1], mCustomOffsets[2], mCustomOffsets[3]);
            return;
        }
        float min = Utils.convertDpToPixel(mMinOffset);
        float left = min + (showsLabels(mAxisLeft) ? yLabelWidth(mAxisLeft) : 0f);
        float right = min + (showsLabels(mAxisRight) ? yLabelWidth(mAxisRight) : 0f);
        float bottom = min + (showsLabels(mXAxis) ? mXAxis.getTextSize() + Utils.convertDpToPixel(8f) : 0f);
        mViewPortHandler.restrainViewPort(left, min, right, bottom);
    }

    private static boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float yLabelWidth(YAxis axis) {
        mLabelPaint.setTextSize(axis.getTextSize());
        return Math.max(mLabelPaint.measureText(Utils.formatValue(axis.getAxisMinimum())),
                mLabelPaint.measureText(Utils.formatValue(axis.getAxisMaximum())))
                + Utils.convertDpToPixel(8f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        prepare();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            if (mNoDataText != null && !mNoDataText.isEmpty()) {
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mNoDataPaint);
            }
            return;
        }
        if (mDrawGridBackground) {
            canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        }
        drawXAxis(canvas, true);
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, true);

        int save = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        mRenderer.drawData(canvas);
        canvas.restoreToCount(save);

        drawXAxis(canvas, false);
        drawYAxis(canvas, mAxisLeft, false);
        drawYAxis(canvas, mAxisRight, false);
        mRenderer.drawValues(canvas);
        if (mDrawBorders) {
            canvas.drawRect(mViewPortHandler.getContentRect(), mBorderPaint);
        }
    }

    /** Grid lines in the first pass (behind the data); axis line and labels in the second. */
    private void drawXAxis(Canvas canvas, boolean gridPass) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        float low = getLowestVisibleX();
        float high = getHighestVisibleX();
        int count = mXAxis.getLabelCount();
        float top = mViewPortHandler.contentTop();
        float bottom = mViewPortHandler.contentBottom();
        float[] pt = new float[2];
        mLinePaint.setColor(gridPass ? mXAxis.getGridColor() : mXAxis.getAxisLineColor());
        mLabelPaint.setColor(mXAxis.getTextColor());
        mLabelPaint.setTextSize(mXAxis.getTextSize());
        for (int i = 0; i < count; i++) {
            // X labels and grid lines split the visible range into equal steps, so the visible
            // range 2..8 with 4 labels gives 2, 4, 6 and 8 at the same pixels whatever the scroll.
            // MPAndroidChart instead places them at rounded intervals that move with the data.
            float value = low + (high - low) * i / (count - 1);
            pt[0] = value;
            mLeftAxisTransformer.pointValuesToPixel(pt);
            if (gridPass) {
                if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(pt[0], top, pt[0], bottom, mLinePaint);
                continue;
            }
            if (!mXAxis.isDrawLabelsEnabled()) continue;
            Paint.Align align = Paint.Align.CENTER;
            if (mXAxis.isAvoidFirstLastClippingEnabled() && i == 0) align = Paint.Align.LEFT;
            if (mXAxis.isAvoidFirstLastClippingEnabled() && i == count - 1) align = Paint.Align.RIGHT;
            mLabelPaint.setTextAlign(align);
            // X labels are always drawn under the content, while MPAndroidChart's x axis puts them
            // above it by default.
            canvas.drawText(Utils.formatValue(value), pt[0], bottom + Utils.convertDpToPixel(4f) + mXAxis.getTextSize(), mLabelPaint);
        }
        if (!gridPass && mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(mViewPortHandler.contentLeft(), bottom, mViewPortHandler.contentRight(), bottom, mLinePaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean gridPass) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        Transformer trans = getTransformer(axis.getAxisDependency());
        float contentLeft = mViewPortHandler.contentLeft();
        float contentRight = mViewPortHandler.contentRight();
        float[] pt = new float[2];
        mLinePaint.setColor(gridPass ? axis.getGridColor() : axis.getAxisLineColor());
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextSize(axis.getTextSize());
        mLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            // Y labels also split the whole axis range into equal steps from its minimum, so 0..90
            // with 4 labels gives 0, 30, 60 and 90. MPAndroidChart instead rounds the interval to
            // a significant value.
            float value = axis.getAxisMinimum() + axis.getAxisRange() * i / (count - 1);
            pt[1] = value;
            trans.pointValuesToPixel(pt);
            if (gridPass) {
                if (axis.isDrawGridLinesEnabled()) canvas.drawLine(contentLeft, pt[1], contentRight, pt[1], mLinePaint);
                continue;
            }
            if (!axis.isDrawLabelsEnabled() || (i == count - 1 && !axis.isDrawTopYLabelEntryEnabled())) continue;
            float x = left ? contentLeft - Utils.convertDpToPixel(4f) : contentRight + Utils.convertDpToPixel(4f);
            canvas.drawText(Utils.formatValue(value), x, pt[1] + axis.getTextSize() / 2.5f, mLabelPaint);
        }
        if (gridPass && axis.isDrawZeroLineEnabled()
                && axis.getAxisMinimum() <= 0f && axis.getAxisMaximum() >= 0f) {
            pt[1] = 0f;
            trans.pointValuesToPixel(pt);
            mLinePaint.setColor(axis.getZeroLineColor());
            canvas.drawLine(contentLeft, pt[1], contentRight, pt[1], mLinePaint);
        }
        if (!gridPass && axis.isDrawAxisLineEnabled()) {
            float x = left ? contentLeft : contentRight;
            canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasData()) {
            return super.onTouchEvent(event);
        }
        return mTouchListener.onTouch(event);
    }

    @Override
    public void computeScroll() {
        mTouchListener.computeScroll();
    }

    // ---- visible range and scrolling

    /** The narrowest x range that may be shown: zooming in stops there. */
    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
        prepare();
    }

    /** The widest x range that may be shown: zooming out stops there. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        prepare();
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
        mVisibleXRangeMinimum = minXRange;
        mVisibleXRangeMaximum = maxXRange;
        prepare();
    }

    /**
     * Scrolls so that x is at the left edge of the content, as far as the data allows. Before the
     * view has a size, the move waits for it.
     */
    public void moveViewToX(float xValue) {
        mPendingMoveX = xValue;
        if (mViewPortHandler.hasChartDimens()) {
            applyMoveViewToX(xValue);
        }
    }

    private void applyMoveViewToX(float xValue) {
        mPendingMoveX = null;
        Matrix matrix = new Matrix(mViewPortHandler.getMatrixTouch());
        float[] values = new float[9];
        matrix.getValues(values);
        values[Matrix.MTRANS_X] = -(xValue - mXAxis.getAxisMinimum()) / mXAxis.getAxisRange()
                * mViewPortHandler.contentWidth() * values[Matrix.MSCALE_X];
        matrix.setValues(values);
        mViewPortHandler.refresh(matrix, this, true);
    }

    /** The x value at the left edge of the content. */
    public float getLowestVisibleX() {
        if (!mViewPortHandler.hasChartDimens()) {
            return mXAxis.getAxisMinimum();
        }
        float[] pt = {mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom()};
        mLeftAxisTransformer.pixelsToValue(pt);
        return Math.max(mXAxis.getAxisMinimum(), pt[0]);
    }

    /** The x value at the right edge of the content. */
    public float getHighestVisibleX() {
        if (!mViewPortHandler.hasChartDimens()) {
            return mXAxis.getAxisMaximum();
        }
        float[] pt = {mViewPortHandler.contentRight(), mViewPortHandler.contentBottom()};
        mLeftAxisTransformer.pixelsToValue(pt);
        return Math.min(mXAxis.getAxisMaximum(), pt[0]);
    }

    // ---- parts

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    /** The app never turns an axis upside down. */
    public boolean isInverted(YAxis.AxisDependency axis) {
        return false;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public DataRenderer getRenderer() {
        return mRenderer;
    }

    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    /** Text shown when there is no data; null or empty shows nothing. */
    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    // ---- appearance

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /** Whether a marker may be shown for a selected value; the app sets no marker. */
    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    /** Space kept around the content when no fixed offsets are set, in dp. */
    public void setMinOffset(float minOffset) {
        mMinOffset = minOffset;
        prepare();
    }

    public float getMinOffset() {
        return mMinOffset;
    }

    /** Fixes the space around the content, in pixels, instead of sizing it for the labels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mCustomOffsets = new float[]{left, top, right, bottom};
        prepare();
        invalidate();
    }

    // ---- touch

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragXEnabled = enabled;
        mDragYEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragXEnabled || mDragYEnabled;
    }

    public void setDragXEnabled(boolean enabled) {
        mDragXEnabled = enabled;
    }

    public boolean isDragXEnabled() {
        return mDragXEnabled;
    }

    public void setDragYEnabled(boolean enabled) {
        mDragYEnabled = enabled;
    }

    public boolean isDragYEnabled() {
        return mDragYEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return mScaleXEnabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    /** With pinch zoom both axes zoom together; without it each follows the fingers' spread. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return mPinchZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    /** Whether a drag keeps moving, slowing down, after the finger lifts. */
    public void setDragDecelerationEnabled(boolean enabled) {
        mDragDecelerationEnabled = enabled;
    }

    public boolean isDragDecelerationEnabled() {
        return mDragDecelerationEnabled;
    }

    /** Share of its speed a decelerating drag keeps each frame, in [0, 0.999]. */
    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.min(Math.max(coef, 0f), 0.999f);
    }

    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }
}
