/*
 * Shows a timeline of device activities in section 0, followed by a single upgrade row in section
 * 1 when the view model reports that an upgrade is needed. layout picks the row type from the
 * section. viewHolder builds the matching holder with the shared delegate. getItemId derives row
 * ids from activity ids.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.DeviceActivity;
import com.taldalio.mikucare.ui.viewholders.EmptyViewHolder;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.ui.viewholders.TimelineActivityUpgradeViewHolder;
import com.taldalio.mikucare.ui.viewholders.TimelineActivityViewHolder;
import com.taldalio.mikucare.viewmodels.ActivityViewModel;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TimelineActivityAdapter extends MikuAdapter {

    private final Delegate delegate;

    /**
     * No section is inserted here, so the list stays empty until takeData runs.
     */
    public TimelineActivityAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected int layout(int position) {
        // Any section other than 0 can only be the upgrade section. Example: three activities plus
        // an upgrade row give ends 3 and 4, so position 3 is in section 1 and uses the upgrade
        // layout.
        int section = getSectionIndex(position);
        if (section == 0) {
            Object object = objectFromPosition(position);
            if (object instanceof DeviceActivity)
                return R.layout.viewholder_timeline_activity;
            else
                // Should not be called
                return R.layout.viewholder_empty;
        } else {
            return R.layout.viewholder_timeline_activity_upgrade;
        }
    }

    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        switch (layout) {
            case R.layout.viewholder_timeline_activity:
                return new TimelineActivityViewHolder(view, delegate);

            case R.layout.viewholder_timeline_activity_upgrade:
                return new TimelineActivityUpgradeViewHolder(view, delegate);

            default:
                return new EmptyViewHolder(view);
        }
    }

    public void takeData(ActivityViewModel.UpgradeDeviceActivities activities) {
        Timber.d("=== TAKE DATA ===");
        // Clearing first also removes any previous upgrade row; section 0 must be inserted before
        // section 1, because adding at index 1 needs an existing element.
        cleanData();
        insertSection(0, activities.deviceActivities);

        if (activities.needsUpgrade) {
            List<Object> extra = new ArrayList<>();
            // The value only fills the single slot; the upgrade holder is bound with this
            // placeholder.
            extra.add(true);
            insertSection(1, extra);
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Activity rows take the hash of their activityId as id, while the upgrade row always gets
        // 0.
        if (getSectionIndex(position) == 0) {
            DeviceActivity da = (DeviceActivity) getObject(0, position);
            return da.activityId.hashCode();
        } else {
            return 0;
        }
    }

    public interface Delegate extends
            TimelineActivityViewHolder.Delegate
    {}
}
