/*
 * Draws bar charts in which bars whose per-bar gradient start color matches one of two resource
 * colors are filled with a tiled bitmap instead of a gradient. The constructor decodes both
 * bitmaps and reads both colors once. drawDataSet then draws optional full-height shadows. It
 * fills and transforms the bar buffer to pixels and scales both bitmaps to the first bar's width.
 * For each visible bar it picks a plain color, a vertical gradient or a bitmap shader, then draws
 * the fill and an optional border.
 */
package com.taldalio.mikucare.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.taldalio.mikucare.R;

public class MikuBarChartRenderer extends BarChartRenderer {

    /**
     * Reused for every shadow rectangle, so nothing is allocated per bar; only left and right come
     * from the entry, while top and bottom are taken from the viewport.
     */
    private final RectF mBarShadowRectBuffer = new RectF();
    private final Bitmap musicBitmap;
    private final Bitmap talkBitmap;
    private BitmapDrawable musicBitmapDrawable;
    private BitmapDrawable talkBitmapDrawable;

    private final Context context;
    private final int musicColor;
    private final int talkColor;

    /**
     * Decodes the bitmaps and resolves the colors once per renderer. The colors are compared as
     * exact ints against each bar's gradient start color in drawDataSet.
     */
    public MikuBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler, Context context) {
        super(chart, animator, viewPortHandler);
        this.context = context;

        musicBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.analytics_bar_music);
        talkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.analytics_bar_talk);

        musicColor = ContextCompat.getColor(context, R.color.analytics_gradient_music);
        talkColor = ContextCompat.getColor(context, R.color.analytics_gradient_talk);
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dateSet, int index) {

        Transformer trans = mChart.getTransformer(dateSet.getAxisDependency());

        mBarBorderPaint.setColor(dateSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dateSet.getBarBorderWidth()));

        // The border pass runs only for a positive width, so a zero width skips the second
        // drawRect per bar.
        final boolean drawBorder = dateSet.getBarBorderWidth() > 0.f;

        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        // draw the bar shadow before the values
        if (mChart.isDrawBarShadowEnabled()) {
            mShadowPaint.setColor(dateSet.getBarShadowColor());

            BarData barData = mChart.getBarData();

            final float barWidth = barData.getBarWidth();
            final float barWidthHalf = barWidth / 2.0f;
            float x;

            // Limits drawing to the bars revealed by the horizontal animation. For example, 10
            // entries at phaseX 0.35 gives ceil(3.5) = 4 bars, and min keeps the count within the
            // entry count at phaseX 1.
            for (int i = 0, count = Math.min((int) Math.ceil((float) (dateSet.getEntryCount()) * phaseX), dateSet.getEntryCount()); i < count; i++) {
                BarEntry e = dateSet.getEntryForIndex(i);

                x = e.getX();

                mBarShadowRectBuffer.left = x - barWidthHalf;
                mBarShadowRectBuffer.right = x + barWidthHalf;

                trans.rectValueToPixel(mBarShadowRectBuffer);

                // Skips bars whose right edge is still left of the content area. It stops at the
                // first bar whose left edge is past the right side, so later entries are taken to
                // lie further right.
                if (!mViewPortHandler.isInBoundsLeft(mBarShadowRectBuffer.right)) continue;

                if (!mViewPortHandler.isInBoundsRight(mBarShadowRectBuffer.left)) break;

                // The shadow spans the whole content height regardless of the bar's value.
                mBarShadowRectBuffer.top = mViewPortHandler.contentTop();
                mBarShadowRectBuffer.bottom = mViewPortHandler.contentBottom();

                c.drawRect(mBarShadowRectBuffer, mShadowPaint);
            }
        }

        // initialize the buffer
        BarBuffer buffer = mBarBuffers[index];
        // Phases, data set index, inversion and width must be set before feed, which uses them to
        // compute each bar's rectangle.
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dateSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());

        buffer.feed(dateSet);

        // The buffer holds four floats per bar (left, top, right, bottom) and is converted in
        // place from values to pixels.
        trans.pointValuesToPixel(buffer.buffer);

        // Both tiles are sized from the first bar only (indices 0 and 2), so every bar in the set
        // shares that tile width. The result is null when that width or the derived height is not
        // positive.
        Bitmap scaledMusicBitmap = scaleBarImage(musicBitmap, buffer.buffer);
        Bitmap scaledTalkBitmap = scaleBarImage(talkBitmap, buffer.buffer);

        musicBitmapDrawable = new BitmapDrawable(context.getResources(), scaledMusicBitmap);
        musicBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        talkBitmapDrawable = new BitmapDrawable(context.getResources(), scaledTalkBitmap);
        talkBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // With one color, the paint color is set once before the loop; otherwise it changes per
        // bar.
        final boolean isSingleColor = dateSet.getColors().size() == 1;

        if (isSingleColor) {
            mRenderPaint.setColor(dateSet.getColor());
        }

        // j advances by one bar (four floats), so j / 4 is the bar's index into the color and
        // gradient lists.
        for (int j = 0; j < buffer.size(); j += 4) {

            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) continue;

            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) break;

            // Set the color for the currently drawn value. If the index
            // is out of bounds, reuse colors.
            if (!isSingleColor) {
                mRenderPaint.setColor(dateSet.getColor(j / 4));
            }

            // The gradient runs from the bar's bottom (j + 3) up to its top (j + 1) along the
            // bar's left edge, so each bar gets its own vertical gradient.
            if (dateSet.getGradientColor() != null) {

                GradientColor gradientColor = dateSet.getGradientColor();

                mRenderPaint.setShader(new LinearGradient(buffer.buffer[j],
                        buffer.buffer[j + 3],
                        buffer.buffer[j],
                        buffer.buffer[j + 1],
                        gradientColor.getStartColor(),
                        gradientColor.getEndColor(),
                        Shader.TileMode.MIRROR));
            }

            // The per-bar gradient list is checked after the single gradient, so its shader
            // replaces the one set just above. Only an exact match on the start color selects a
            // bitmap; any other start color falls back to a vertical gradient.
            if (dateSet.getGradientColors() != null) {
                int startColor0 = dateSet.getGradientColor(j / 4).getStartColor();

                if (startColor0 == talkColor) {
                    if (scaledTalkBitmap != null) {
                        BitmapShader shader = new BitmapShader(scaledTalkBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                        mRenderPaint.setShader(shader);

                        Matrix matrix = new Matrix();
                        // Moves the tile origin to the bar's top-left corner, so each bar's
                        // pattern starts at its own top instead of at the canvas origin.
                        matrix.postTranslate(buffer.buffer[j], buffer.buffer[j + 1]);
                        mRenderPaint.getShader().setLocalMatrix(matrix);
                    }
                } else if (startColor0 == musicColor) {
                    if (scaledMusicBitmap != null) {
                        BitmapShader shader = new BitmapShader(scaledMusicBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                        mRenderPaint.setShader(shader);

                        Matrix matrix = new Matrix();
                        matrix.postTranslate(buffer.buffer[j], buffer.buffer[j + 1]);
                        mRenderPaint.getShader().setLocalMatrix(matrix);
                    }
                } else {
                    mRenderPaint.setShader(new LinearGradient(buffer.buffer[j],
                            buffer.buffer[j + 3],
                            buffer.buffer[j],
                            buffer.buffer[j + 1],
                            dateSet.getGradientColor(j / 4).getStartColor(),
                            dateSet.getGradientColor(j / 4).getEndColor(),
                            Shader.TileMode.MIRROR));
                }
            }

            // Fill first, then the border on the same rectangle, so the border stays visible on
            // top of the fill.
            c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], mRenderPaint);

            if (drawBorder) {
                c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], mBarBorderPaint);
            }
        }
    }

    /**
     * Scales a bitmap so its width equals the first bar's pixel width, using the left and right
     * edges at buffer[0] and buffer[2].
     */
    private Bitmap scaleBarImage(Bitmap bitmap, float[] buffer) {
        float xLeft = buffer[0];
        float xRight = buffer[2];

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        float newWidth = xRight - xLeft;
        // Height is bitmapHeight times newWidth / bitmapWidth, e.g. a 100x50 image on a 20 px bar
        // gives 10, so the tile keeps the image's aspect ratio.
        float newHeight = (newWidth / bitmapWidth) * bitmapHeight;

        if (newWidth > 0 && newHeight > 0) {
            // Sizes are rounded up, e.g. 20.3 px becomes 21, so the tile is never narrower than
            // the bar; false turns off filtering during scaling.
            return Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(newWidth), (int) Math.ceil(newHeight), false);
        }
        // A bar of zero or negative pixel width yields no tile, and callers then skip the bitmap
        // shader.
        return null;
    }
}
