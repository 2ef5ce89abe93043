/*
 * Renders one timeline activity: an icon and label chosen by the activity type, the creation time,
 * a highlight when selected, a thumbnail loaded with Glide, and a duration in mm:ss. The holder
 * remembers the last thumbnail URL it loaded, so rebinding with the same URL does not start a new
 * load. The Delegate interface also declares the upgrade callback that
 * TimelineActivityUpgradeViewHolder calls.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.DeviceActivity;

import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class TimelineActivityViewHolder extends MikuViewHolder {

    private final View backgroundView;

    private final ImageView typeImageView;

    private final TextView typeTextView;

    private final TextView timeTextView;

    private final ImageView thumbnailImageView;

    private final TextView durationTextView;

    private DeviceActivity deviceActivity;

    /**
     * The URL last handed to Glide by this holder, or null after a bind with no thumbnail. Each
     * bind compares against it to skip repeat loads.
     */
    private String thumbnailUrl;

    private final Delegate delegate;

    public TimelineActivityViewHolder(View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;

        backgroundView = itemView.findViewById(R.id.view_background);
        typeImageView = itemView.findViewById(R.id.image_type);
        typeTextView = itemView.findViewById(R.id.text_type);
        timeTextView = itemView.findViewById(R.id.text_time);
        thumbnailImageView = itemView.findViewById(R.id.image_thumbnail);
        durationTextView = itemView.findViewById(R.id.text_duration);
    }

    @Override
    public void bindData(Object object) {
        deviceActivity = (DeviceActivity) object;

        // Both start empty, so a type matching no case clears the icon and label left by an
        // earlier bind instead of keeping them.
        Drawable drawable = null;
        String activityText = "";
        switch (deviceActivity.type) {
            case "SOUND":
                activityText = itemView.getResources().getString(R.string.activity_sound);
                drawable = ContextCompat.getDrawable(itemView.getContext(),
                        R.drawable.activity_circle_sound);
                break;

            case "MOVEMENT":
                activityText = itemView.getResources().getString(R.string.activity_movement);
                drawable = ContextCompat.getDrawable(itemView.getContext(),
                        R.drawable.activity_circle_movement);
                break;

            // "NO_MOVEMENT" and "alarm" share the same label and icon.
            case "NO_MOVEMENT":
            case "alarm":
                activityText = itemView.getResources().getString(R.string.activity_no_movement);
                drawable = ContextCompat.getDrawable(itemView.getContext(),
                        R.drawable.activity_circle_no_movement);
                break;
        }

        typeImageView.setImageDrawable(drawable);
        typeTextView.setText(activityText);

        // Twelve-hour clock with a zero-padded hour and an am/pm marker. For example, 14:05 shows
        // as "02:05 PM" in an English locale.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("hh:mm a");
        timeTextView.setText(deviceActivity.createdAt.toString(dtf));

        // Both branches set a color, so a recycled holder never keeps another row's highlight.
        if (deviceActivity.isSelected) {
            backgroundView.setBackgroundColor(
                    ContextCompat.getColor(itemView.getContext(), R.color.green1));
        } else {
            backgroundView.setBackgroundColor(
                    ContextCompat.getColor(itemView.getContext(), R.color.white1));
        }

        if (deviceActivity.thumbnailUrl != null) {
            // A new URL, or the first one after a null, starts a load. If the URL matches the last
            // one, the image already requested is left in place.
            if (!deviceActivity.thumbnailUrl.equals(thumbnailUrl)) {
                thumbnailUrl = deviceActivity.thumbnailUrl;
                Timber.d("THUMBNAIL: %s", thumbnailUrl);

                Glide.with(itemView.getContext())
                        .load(thumbnailUrl)
                        .fitCenter()
                        .placeholder(R.drawable.activity_thumbnail_placeholder)
                        .error(R.drawable.activity_thumbnail_error)
                        .into(thumbnailImageView);
            }
        } else {
            // Clearing the remembered URL means the next non-null URL is loaded, even if it equals
            // the one shown earlier.
            thumbnailUrl = null;
            thumbnailImageView.setImageDrawable(ContextCompat.getDrawable(
                    thumbnailImageView.getContext(), R.drawable.activity_thumbnail_error));
        }

        if (deviceActivity.duration > 0) {
            // Splits the duration into minutes and seconds, each padded to at least two digits.
            // For example, 125 gives "02:05", and 6000 gives "100:00". A zero or negative duration
            // leaves the label empty.
            int minutes = (int) (deviceActivity.duration / 60);
            int seconds = (int) (deviceActivity.duration % 60);
            String duration =
                    String.format(Locale.getDefault(), "%02d", minutes)
                            + ":"
                            + String.format(Locale.getDefault(), "%02d", seconds);
            durationTextView.setText(duration);
        } else {
            durationTextView.setText("");
        }
    }

    @Override
    public void onClick(View v) {

    }

    public interface Delegate {

        void activityClicked(DeviceActivity deviceActivity);

        void upgradeClicked();
    }
}
