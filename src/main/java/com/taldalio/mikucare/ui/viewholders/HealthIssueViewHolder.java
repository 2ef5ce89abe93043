/*
 * Renders one health issue option with its label and a checkmark. A selected issue turns the label
 * blue2 and shows the check; otherwise the label is gray5 and the check is hidden. A click reports
 * the bound HealthIssueData to the Delegate.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.data.HealthIssueData;

public class HealthIssueViewHolder extends MikuViewHolder {

    private final Delegate delegate;

    private HealthIssueData healthIssueData;

    public interface Delegate {
        void healthIssueClick(HealthIssueData healthIssueData);
    }

    public HealthIssueViewHolder(View itemView, Delegate delegate) {
        super(itemView);

        this.delegate = delegate;
    }

    @Override
    public void bindData(Object data) {
        healthIssueData = (HealthIssueData) data;

        TextView labelTextView = itemView.findViewById(R.id.text_label);
        ImageView checkImageView = itemView.findViewById(R.id.image_check);

        labelTextView.setText(healthIssueData.issue.healthIssue);

        // check for selection
        if (healthIssueData.isSelected) {
            // Color and check visibility are set in both branches so a recycled holder does not
            // keep the previous row's selection.
            labelTextView.setTextColor(itemView.getResources().getColor(R.color.blue2));
            checkImageView.setVisibility(View.VISIBLE);
        } else {
            labelTextView.setTextColor(itemView.getResources().getColor(R.color.gray5));
            checkImageView.setVisibility(View.INVISIBLE);
        }
    }

    // region View.OnClickListener
    @Override
    public void onClick(View v) {
        // Calls the base handler first, which the base class leaves empty.
        super.onClick(v);

        delegate.healthIssueClick(healthIssueData);
    }
}
// endregion
