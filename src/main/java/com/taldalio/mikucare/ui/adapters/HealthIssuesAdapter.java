/*
 * Lists health issues in one section, binding each HealthIssueData to a HealthIssueViewHolder that
 * reports to the delegate.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.data.HealthIssueData;
import com.taldalio.mikucare.ui.viewholders.HealthIssueViewHolder;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HealthIssuesAdapter extends MikuAdapter {

    private final Delegate delegate;

    public HealthIssuesAdapter(Delegate delegate) {
        this.delegate = delegate;

        // Starts with an empty section 0, which takeData needs, since setSection only replaces an
        // existing section.
        insertSection(0, new ArrayList<>());
    }


    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        return new HealthIssueViewHolder(view, delegate);
    }

    /**
     * Every call swaps in the full new list; rows are never merged.
     */
    public void takeData(List<HealthIssueData> data) {
        setSection(0, data);
        notifyDataSetChanged();
    }

    @Override
    protected int layout(int position) {
        return R.layout.viewholder_health_issue;
    }

    public interface Delegate extends
            HealthIssueViewHolder.Delegate
    {}
}
