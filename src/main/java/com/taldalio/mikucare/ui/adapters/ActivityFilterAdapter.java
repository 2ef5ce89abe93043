/*
 * Shows one flat list of activity filters, with one ActivityFilterViewHolder per row and every row
 * wired to the same delegate.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.data.ActivityFilter;
import com.taldalio.mikucare.ui.viewholders.ActivityFilterViewHolder;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;

import java.util.Collections;
import java.util.List;

public class ActivityFilterAdapter extends MikuAdapter {

    private final Delegate delegate;

    public ActivityFilterAdapter(Delegate delegate) {
        this.delegate = delegate;

        // Section 0 must exist before takeData runs, because setSection replaces a section by
        // index and cannot add one.
        insertSection(0, Collections.emptyList());
    }

    /**
     * Replaces every row with the given filters and redraws the whole list.
     */
    public void takeData(List<ActivityFilter> filters) {
        setSection(0, filters);

        notifyDataSetChanged();
    }

    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        return new ActivityFilterViewHolder(view, delegate);
    }

    @Override
    protected int layout(int position) {
        return R.layout.viewholder_activity_filter;
    }

    public interface Delegate extends ActivityFilterViewHolder.Delegate {}
}
