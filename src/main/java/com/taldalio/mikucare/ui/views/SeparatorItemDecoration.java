/*
 * RecyclerView decoration that puts the theme's list divider under chosen rows. getItemOffsets
 * reserves the divider's intrinsic height below each qualifying row and onDraw paints the divider
 * into that gap. Both ask hasSeparator, so the space reserved and the lines drawn always cover the
 * same rows.
 */
package com.taldalio.mikucare.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider under each row whose view type is one of the given layouts
 * (the app's adapters use the row layout id as view type). The last row gets none.
 */
public class SeparatorItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int[] layoutIds;

    public SeparatorItemDecoration(Context context, int... layoutIds) {
        // The divider is read once from the given context's theme and the TypedArray is recycled
        // at once; a theme without listDivider leaves divider null, which turns every separator
        // off.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
        // The varargs array is kept as given; with no ids, no row gets a separator.
        this.layoutIds = layoutIds;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (hasSeparator(view, parent)) {
            // Only the bottom edge is offset, e.g. a 2 px divider adds 2 px below the row.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasSeparator(child, parent)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The line starts below the row's bottom margin and follows its translationY, so
                // it moves with the row during item animations.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
                divider.draw(canvas);
            }
        }
    }

    private boolean hasSeparator(View view, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION covers views that are being removed or have no adapter position yet.
        if (divider == null || adapter == null || position == RecyclerView.NO_POSITION
                || position == adapter.getItemCount() - 1) {
            return false;
        }
        int viewType = adapter.getItemViewType(position);
        for (int layoutId : layoutIds) {
            if (layoutId == viewType) {
                return true;
            }
        }
        return false;
    }
}
