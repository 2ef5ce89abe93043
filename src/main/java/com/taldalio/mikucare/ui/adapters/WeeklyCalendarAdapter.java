/*
 * Turns one chosen date into three calendar-day rows in a single section of the MikuAdapter base.
 * takeData rebuilds that section on every call. Every row's view holder gets the same delegate, so
 * taps on any day go back to one listener.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.viewholders.CalendarDayViewHolder;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class WeeklyCalendarAdapter extends MikuAdapter {

  private final Delegate delegate;

  public interface Delegate extends CalendarDayViewHolder.Delegate {
  }

  /**
   * Each row holds the date the user has selected and the day that row displays, so its view
   * holder receives both.
   */
  public static class SelectedDate {
    public final DateTime selectedDate;
    public final DateTime displayDate;

    SelectedDate(DateTime selectedDate, DateTime displayDate) {
      this.selectedDate = selectedDate;
      this.displayDate = displayDate;
    }
  }

  public WeeklyCalendarAdapter(Delegate delegate) {
    super();
    this.delegate = delegate;
    // Section 0 starts empty so that the setSection(0, ...) call in takeData has a section to
    // replace.
    insertSection(0, Collections.emptyList());
  }

  @Override
  protected MikuViewHolder viewHolder(int viewType, View itemView) {
    return new CalendarDayViewHolder(itemView, delegate);
  }

  /**
   * Always builds exactly three rows. For a selected date of the 10th, the rows display the 9th,
   * 10th and 11th, and each row still carries the 10th as its selected date.
   */
  public void takeData(DateTime selectedDate) {
    List<SelectedDate> dates = new ArrayList<>();
    DateTime yesterday = selectedDate.minusDays(1);
    DateTime tomorrow = selectedDate.plusDays(1);
    dates.add(new SelectedDate(selectedDate, yesterday));
    dates.add(new SelectedDate(selectedDate, selectedDate));
    dates.add(new SelectedDate(selectedDate, tomorrow));
    setSection(0, dates);
    notifyDataSetChanged();
  }

  @Override
  protected int layout(int viewType) {
    return R.layout.viewholder_calendar_day;
  }
}
