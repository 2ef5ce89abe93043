/*
 * Renders one day of the weekly calendar from a SelectedDate pair. The selected day is
 * highlighted, days after today are hidden, and other days are shown in a lighter gray. A click
 * reports the day only if it lies before the end of today.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.WeeklyCalendarAdapter;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalendarDayViewHolder extends MikuViewHolder {

    private final TextView dayTextView;
    private final View selectedView;
    private final Delegate delegate;

    private WeeklyCalendarAdapter.SelectedDate date;

    public interface Delegate {
        void calendarDayClicked(DateTime date);
    }

    public CalendarDayViewHolder(View itemView, Delegate delegate) {
        super(itemView);

        this.delegate = delegate;
        this.selectedView = itemView.findViewById(R.id.view_selected);
        this.dayTextView = itemView.findViewById(R.id.text_day);
    }

    @Override
    public void bindData(Object data) {
        date = (WeeklyCalendarAdapter.SelectedDate) data;
        // Despite the name, this is the last millisecond of today (the start of tomorrow minus one
        // millisecond), so isAfter matches any instant from tomorrow on.
        DateTime tomorrow = new DateTime().plusDays(1).withTimeAtStartOfDay().minusMillis(1);

        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM d");
        dayTextView.setText(date.displayDate.toString(formatter));

        // The selection check runs first, so a selected day is highlighted even if it lies in the
        // future. Joda's equals compares both instant and chronology.
        if (date.displayDate.equals(date.selectedDate)) {
            selectedView.setVisibility(View.VISIBLE);
            dayTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.gray5));
            dayTextView.setVisibility(View.VISIBLE);
        } else if (date.displayDate.isAfter(tomorrow)) {
            selectedView.setVisibility(View.INVISIBLE);
            // Future days stay INVISIBLE so the week keeps its layout.
            dayTextView.setVisibility(View.INVISIBLE);
        } else {
            selectedView.setVisibility(View.INVISIBLE);
            dayTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.gray4));
            dayTextView.setVisibility(View.VISIBLE);
        }
    }

    // region View.OnClickListener
    @Override
    public void onClick(View v) {
        DateTime tomorrow = new DateTime().plusDays(1).withTimeAtStartOfDay().minusMillis(1);

        // The bound is recomputed at click time, so a day that has begun since binding becomes
        // clickable.
        if (date.displayDate.isBefore(tomorrow)) {
            delegate.calendarDayClicked(date.displayDate);
        }
    }
    // endregion
}
