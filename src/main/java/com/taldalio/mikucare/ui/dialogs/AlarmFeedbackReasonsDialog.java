/*
 * Lets the user pick one feedback reason for an alarm from a single-choice list, then sends the
 * alarm data and the chosen reason to the application repository and closes. A BehaviorSubject
 * that starts at false drives the done button's enabled state and becomes true on the first item
 * tap. Setters supply the reasons, the alarm data and optional bottom placement before showing,
 * and the same three values are saved and restored across recreation.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.AlarmData;
import com.taldalio.mikucare.models.AlarmFeedbackResponse;
import com.taldalio.mikucare.services.responses.AlarmFeedbackReason;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

public class AlarmFeedbackReasonsDialog extends DialogFragment {
  private List<AlarmFeedbackReason> reasons;
  private boolean bottomStyle = false;
  private AlarmData alarmData;

  private final CompositeDisposable disposable = new CompositeDisposable();
  /**
   * Starts at false so the done button stays disabled until a reason is tapped. A BehaviorSubject
   * gives its current value to each new subscriber at once, so the button is disabled as soon as
   * it subscribes.
   */
  private final BehaviorSubject<Boolean> doneEnable = BehaviorSubject.createDefault(false);

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);

    // Restores the values the setters supplied before the fragment was recreated.
    if (savedInstanceState != null) {
      reasons = savedInstanceState.getParcelableArrayList("com.taldalio.mikucare.alarm_feedback_reasons");
      bottomStyle = savedInstanceState.getBoolean("com.taldalio.mikucare.bottom_style");
      alarmData = savedInstanceState.getParcelable("com.taldalio.mikucare.alarm_data");
    }

    MikuApplication application = (MikuApplication) requireContext().getApplicationContext();

    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(requireActivity());

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    @SuppressLint("InflateParams")
    View view = inflater.inflate(R.layout.dialog_alarm_feedback_reasons, null, false);

    // When reasons is null, the list gets no adapter and the done button gets no click handler.
    if (reasons != null) {
      ListView lvReasons = view.findViewById(R.id.lv_reasons);
      ArrayAdapter<AlarmFeedbackReason> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_alarm_feedback_reason, reasons);
      lvReasons.setAdapter(arrayAdapter);
      // Single-choice mode makes the list keep track of one checked row, and the done handler
      // reads that row with getCheckedItemPosition.
      lvReasons.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      lvReasons.setOnItemClickListener((parent, view1, position, id) -> doneEnable.onNext(true));

      View doneBtn = view.findViewById(R.id.btn_done);

      doneBtn.setOnClickListener(view2 -> {
        int itemPos = lvReasons.getCheckedItemPosition();
        // A reason is sent only when the checked position is below the list size. For example,
        // position 2 with three reasons sends the third reason.
        if (reasons != null && reasons.size() > itemPos) {
          application.repository().alarmFeedback(new AlarmFeedbackResponse(alarmData, reasons.get(itemPos)));
          dismiss();
        }
      });

      // The subscription is added to the composite so that onDestroy disposes it.
      disposable.add(doneEnable.subscribe(doneBtn::setEnabled));
    }

    AlertDialog alertDialog = dialogBuilder
        .setCancelable(false)
        .setView(view)
        .create();
    final Window dialogWindow = alertDialog.getWindow();
    // Bottom placement and the no-title feature are applied only when bottom style was requested
    // and the window exists. Both are set on the created dialog before it is shown.
    if (bottomStyle && dialogWindow != null) {
      // request a window without the title
      dialogWindow.setGravity(Gravity.BOTTOM);
      dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
    }
    setCancelable(false);
    return alertDialog;
  }

  public AlarmFeedbackReasonsDialog setReasons(List<AlarmFeedbackReason> reasons) {
    this.reasons = reasons;
    return this;
  }

  public AlarmFeedbackReasonsDialog setBottomStyle(boolean bottomStyle) {
    this.bottomStyle = bottomStyle;
    return this;
  }

  public AlarmFeedbackReasonsDialog setAlarmData(AlarmData alarmData) {
    this.alarmData = alarmData;
    return this;
  }

  @Override
  public void onStart() {
    super.onStart();

    // This runs after super.onStart has shown the dialog, so the full-width layout and transparent
    // background replace the size the dialog applied when it was shown.
    if (bottomStyle) {
      Dialog dialog = getDialog();
      if (dialog != null) {
        Window window = dialog.getWindow();
        if (window != null) {
          window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    // Disposes the done-button subscription.
    disposable.clear();
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // The bundle method takes an ArrayList, so the reasons are copied into one; null reasons are
    // saved as null.
    outState.putParcelableArrayList("com.taldalio.mikucare.alarm_feedback_reasons", reasons != null ? new ArrayList<>(reasons) : null);
    outState.putBoolean("com.taldalio.mikucare.bottom_style", bottomStyle);
    outState.putParcelable("com.taldalio.mikucare.alarm_data", alarmData);
  }
}
