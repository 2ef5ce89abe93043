/*
 * Shows device activities in one section with sticky date headers. Rows get the activity layout.
 * The sticky header library asks this adapter for a header id, a header view and a header binding
 * for each position. Header ids come from each activity's dateKey, so rows whose date keys hash
 * alike share a header id. takeData rebuilds the single section from an ActivityViewModel result.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.DeviceActivity;
import com.taldalio.mikucare.ui.viewholders.ActivityHeaderViewHolder;
import com.taldalio.mikucare.ui.viewholders.ActivityViewHolder;
import com.taldalio.mikucare.ui.viewholders.EmptyViewHolder;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.viewmodels.ActivityViewModel;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import javax.annotation.Nullable;

import timber.log.Timber;

public class DeviceActivityAdapter extends MikuAdapter implements StickyRecyclerHeadersAdapter<ActivityHeaderViewHolder> {

    private final ActivityViewHolder.Delegate delegate;

    /**
     * No section is inserted here, so until takeData runs the list is empty and header lookups
     * find nothing.
     */
    public DeviceActivityAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected int layout(int position) {
        // Any row that is not a DeviceActivity falls back to the empty layout and holder.
        Object object = objectFromPosition(position);
        if (object instanceof DeviceActivity)
            return R.layout.viewholder_activity;
        else
            // Should not be called
            return R.layout.viewholder_empty;
    }

    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        if (layout == R.layout.viewholder_activity)
            return new ActivityViewHolder(view, delegate);

        return new EmptyViewHolder(view);
    }

    public void takeData(ActivityViewModel.UpgradeDeviceActivities activities) {
        Timber.d("=== TAKE DATA ===");
        // cleanData first drops the previous section; without it insertSection would push a new
        // section in front and the old rows would stay below it.
        cleanData();
        insertSection(0, activities.deviceActivities);
        notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int position) {
        // Example: a position outside the data gives null from getObject, so the header id is -1.
        DeviceActivity da = getDeviceActivity(position);
        if (da != null)
            return da.dateKey().hashCode();
        else
            return -1;
    }

    @Override
    public ActivityHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Inflated against the parent for layout params but not attached.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_activity_header, parent, false);
        return new ActivityHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(ActivityHeaderViewHolder holder, int position) {
        // Positions with no activity leave the header holder unbound.
        DeviceActivity da  = getDeviceActivity(position);
        if (da != null)
            holder.bindData(da.dateKey());
    }

    @Nullable
    private DeviceActivity getDeviceActivity(int position) {
        // getObject returns null for any out-of-range position instead of throwing.
        Object activity = getObject(0, position);
        return activity != null ? (DeviceActivity) activity : null;
    }

    public interface Delegate extends
            ActivityViewHolder.Delegate
    {}
}
