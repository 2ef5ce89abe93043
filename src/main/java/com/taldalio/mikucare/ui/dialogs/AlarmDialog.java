/*
 * Shows an alarm's title and body in a dialog that cannot be cancelled. It has a stop button and
 * an optional view button, and each one passes the stored alarm data to the application repository
 * and then dismisses the dialog. Callers set the fields with chained setters before showing it.
 * onSaveInstanceState writes those fields to the bundle and onCreateDialog reads them back, so
 * they survive recreation.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.AlarmData;

public class AlarmDialog extends DialogFragment {
  private String title;
  private String body;
  private boolean showViewButton = false;
  private AlarmData alarmData;

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);

    // After recreation the setters do not run again, so the fields are read from the bundle. On
    // the first show the bundle is null and the values from the setters are used.
    if (savedInstanceState != null) {
      title = savedInstanceState.getString("com.taldalio.mikucare.title");
      body = savedInstanceState.getString("com.taldalio.mikucare.body");
      showViewButton = savedInstanceState.getBoolean("com.taldalio.mikucare.show_view_button");
      alarmData = savedInstanceState.getParcelable("com.taldalio.mikucare.alarm_data");
    }

    // The repository is reached through the application object. The cast throws if the application
    // is not a MikuApplication.
    MikuApplication application = (MikuApplication) requireContext().getApplicationContext();

    MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(requireContext());

    LayoutInflater inflater = LayoutInflater.from(getContext());
    @SuppressLint("InflateParams")
    View view = inflater.inflate(R.layout.dialog_alarm, null, false);

    TextView titleView = view.findViewById(R.id.text_title);
    titleView.setText(title);
    TextView bodyView = view.findViewById(R.id.text_body);
    bodyView.setText(body);

    Button stopButton = view.findViewById(R.id.btn_stop_alarm);
    stopButton.setOnClickListener(v -> {
      application.repository().stopAlarm(alarmData);
      dismiss();
    });

    Button viewButton = view.findViewById(R.id.btn_view);
    viewButton.setOnClickListener(v -> {
      application.repository().viewAlarm(alarmData);
      dismiss();
    });
    // GONE is used instead of INVISIBLE, so the hidden button takes up no space in the layout.
    viewButton.setVisibility(showViewButton ? View.VISIBLE : View.GONE);

    // Both the fragment and the built dialog are marked non-cancelable, so back presses and
    // outside touches do nothing. In this class, only the two buttons call dismiss.
    setCancelable(false);
    alertBuilder.setCancelable(false);
    alertBuilder.setView(view);
    return alertBuilder.create();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("com.taldalio.mikucare.title", title);
    outState.putString("com.taldalio.mikucare.body", body);
    outState.putBoolean("com.taldalio.mikucare.show_view_button", showViewButton);
    outState.putParcelable("com.taldalio.mikucare.alarm_data", alarmData);
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  /**
   * Each setter returns this so that calls can be chained before show.
   */
  public AlarmDialog setTitle(String title) {
    this.title = title;
    return this;
  }

  public AlarmDialog setBody(String body) {
    this.body = body;
    return this;
  }

  public AlarmDialog setShowViewButton(boolean showViewButton) {
    this.showViewButton = showViewButton;
    return this;
  }

  public AlarmDialog setAlarmData(AlarmData alarmData) {
    this.alarmData = alarmData;
    return this;
  }
}
