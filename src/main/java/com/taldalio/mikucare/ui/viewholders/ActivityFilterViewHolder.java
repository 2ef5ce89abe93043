/*
 * Shows one activity filter with its title and, when selected, a checkmark. A click passes the
 * filter's filter string, not the whole object, to the Delegate.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.data.ActivityFilter;

public class ActivityFilterViewHolder extends MikuViewHolder {

    private final Delegate delegate;

    private ActivityFilter activityFilter;

    public interface Delegate {
        void filterClicked(String filter);
    }

    public ActivityFilterViewHolder(View itemView, Delegate delegate) {
        super(itemView);

        this.delegate = delegate;
    }

    @Override
    public void bindData(Object data) {
        activityFilter = (ActivityFilter) data;

        // The views are looked up on every bind rather than cached in the constructor.
        TextView titleTextView = itemView.findViewById(R.id.text_title);
        ImageView checkmarkImageView = itemView.findViewById(R.id.image_checkmark);

        titleTextView.setText(activityFilter.title);

        // check if the filter should be checked
        if (activityFilter.isSelected) {
            checkmarkImageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the title in the same place whether or not the row
            // is checked.
            checkmarkImageView.setVisibility(View.INVISIBLE);
        }
    }

    // region View.OnClickListener
    @Override
    public void onClick(View v) {
        delegate.filterClicked(activityFilter.filter);
    }
}
// endregion
