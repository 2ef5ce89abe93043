/*
 * Renders a date header for the activity list. bindData parses the item's date string, truncates
 * it and the current time to the start of their days, and shows the weekday as the title and
 * month.day as the subtitle. For those two days, "Today" or "Yesterday" replaces the weekday.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import com.taldalio.mikucare.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ActivityHeaderViewHolder extends MikuViewHolder {

    public ActivityHeaderViewHolder(View itemView) {
        super(itemView);

        titleTextView = itemView.findViewById(R.id.text_title);
        subtitleTextView = itemView.findViewById(R.id.text_subtitle);
    }

    private final TextView titleTextView;
    private final TextView subtitleTextView;

    @Override
    public void bindData(Object data) {
        String dateString = (String) data;
        // The parsed instant is expressed in the default time zone, and withTimeAtStartOfDay
        // compares by day only, so any time on today's date counts as today.
        DateTime dateTime = new DateTime(dateString).withTimeAtStartOfDay();
        DateTime today = new DateTime().withTimeAtStartOfDay();
        DateTime yesterday = today.minusDays(1);
        Boolean isToday = dateTime.isEqual(today);
        Boolean isYesterday = dateTime.isEqual(yesterday);

        // get subtitle
        String subtitle = dateTime.toString(DateTimeFormat.forPattern("MM.dd"));

        // get title
        String title = dateTime.toString(DateTimeFormat.forPattern("EEEE"));
        if (isToday) {
            title = "Today";
        } else if (isYesterday) {
            title = "Yesterday";
        }

        titleTextView.setText(title);
        subtitleTextView.setText(subtitle);
    }
}
