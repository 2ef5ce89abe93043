package com.taldalio.mikucare.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import org.joda.time.DateTime;

/**
 * Date picker that publishes the picked date and blocks future dates.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

  private final PublishSubject<DateTime> dateChanged = PublishSubject.create();
  private DateTime date = new DateTime();
  private DateTime minDate = null;

  public Observable<DateTime> date() {
    return dateChanged;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    // Use the configured date (today by default) as the initial date in the picker
    int year = date.getYear();
    int month = date.getMonthOfYear() - 1; // DateTime starts with 1, DatePickerDialog wants it 0 -> 11 instead of 1 -> 12
    int day = date.getDayOfMonth();

    // Create a new instance of DatePickerDialog and return it
    DatePickerDialog dialog = new DatePickerDialog(requireActivity(), this, year, month, day);

    // Limitamos la fecha máxima a hoy
    dialog.getDatePicker().setMaxDate(System.currentTimeMillis());

    // Limitamos fecha minima, si fue especificada
    if (minDate!=null){
      dialog.getDatePicker().setMinDate(minDate.getMillis());
    }

    return dialog;
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    // Publish the date chosen by the user
    DateTime date = new DateTime().withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day);
    dateChanged.onNext(date);
  }

  /**
   * Sets the initial date; it must be set before the dialog is created to take effect.
   */
  public DatePickerFragment withDate(DateTime date) {
    this.date = date;
    return this;
  }

  /**
   * A null value leaves the picker without a lower bound.
   */
  public DatePickerFragment withMinDate(DateTime minDate) {
    this.minDate = minDate;
    return this;
  }
}
