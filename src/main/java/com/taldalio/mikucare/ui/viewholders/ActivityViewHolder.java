/*
 * Renders one device activity event. bindData maps the event type to a label and a circle icon,
 * formats the creation time on a 12-hour clock and colors the swipe view by selection. A click
 * hands the bound DeviceActivity to the Delegate.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.DeviceActivity;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class ActivityViewHolder extends MikuViewHolder {

    /**
     * Takes the selection background color instead of the whole item view.
     */
    private final View swipeView;
    private final ImageView typeImageView;
    private final TextView typeTextView;
    private final TextView timeTextView;
    private final Delegate delegate;

    private DeviceActivity deviceActivity;

    public interface Delegate {
        void activityClicked(DeviceActivity deviceActivity);
    }

    public ActivityViewHolder(View itemView, Delegate delegate) {
        super(itemView);

        this.delegate = delegate;

        swipeView = itemView.findViewById(R.id.swipe);
        typeImageView = itemView.findViewById(R.id.image_type);
        typeTextView = itemView.findViewById(R.id.text_type);
        timeTextView = itemView.findViewById(R.id.text_time);
    }

    @Override
    public void bindData(Object data) {
        deviceActivity = (DeviceActivity) data;

        // These defaults apply when the type matches no case. The label is then blank and the icon
        // is cleared, which also wipes what a recycled holder showed before.
        String typeString = "";
        Drawable typeImage = null;

        // Type matching is exact and case-sensitive, and a switch on a null string throws a
        // NullPointerException.
        switch (deviceActivity.type) {
            case "SOUND":
                typeString = itemView.getResources().getString(R.string.activity_sound);
                typeImage = ContextCompat.getDrawable(itemView.getContext(), R.drawable.activity_circle_sound);
                break;
            case "MOVEMENT":
                typeString = itemView.getResources().getString(R.string.activity_movement);
                typeImage = ContextCompat.getDrawable(itemView.getContext(), R.drawable.activity_circle_movement);
                break;
            case "NO_MOVEMENT":
                typeString = itemView.getResources().getString(R.string.activity_no_movement);
                typeImage = ContextCompat.getDrawable(itemView.getContext(), R.drawable.activity_circle_no_movement);
                break;
            // The lowercase "alarm" type reuses the no-movement label and icon.
            case "alarm":
                typeString = itemView.getResources().getString(R.string.activity_no_movement);
                typeImage = ContextCompat.getDrawable(itemView.getContext(), R.drawable.activity_circle_no_movement);
        }

        typeImageView.setImageDrawable(typeImage);
        typeTextView.setText(typeString);
        // The pattern prints the hour without a leading zero plus an AM/PM marker, for example
        // 9:05 PM.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
        timeTextView.setText(deviceActivity.createdAt.toString(fmt));

        Timber.d("activity view holder is selected: %s", deviceActivity.isSelected);
        // Both branches set a color so a recycled holder never keeps the previous row's highlight.
        if (deviceActivity.isSelected) {
            swipeView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.blue1));
        } else {
            swipeView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white1));
        }
    }

    // region View.OnClickListener
    @Override
    public void onClick(View v) {
        delegate.activityClicked(deviceActivity);
    }
}
// endregion
