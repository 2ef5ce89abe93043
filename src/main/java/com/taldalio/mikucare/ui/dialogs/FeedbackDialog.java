/*
 * Offers three choices in a dialog: review, send feedback or ask later. Each tap is reported as a
 * true value on that choice's own stream, and the close icon reports on the ask-later stream as
 * well. RxView turns the clicks into values that are forwarded to the subjects, and onDestroy
 * disposes all of these subscriptions through one composite. The dialog never dismisses itself, so
 * the caller's subscriber decides what happens after a tap.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

public class FeedbackDialog extends DialogFragment {
  private final PublishSubject<Boolean> clickReviewSubject = PublishSubject.create();
  private final PublishSubject<Boolean> clickFeedbackSubject = PublishSubject.create();
  private final PublishSubject<Boolean> clickLaterSubject = PublishSubject.create();
  private final CompositeDisposable compositeDisposable = new CompositeDisposable();

  public FeedbackDialog() {
    super();
  }

  public Observable<Boolean> clickReview() {
    return clickReviewSubject;
  }

  public Observable<Boolean> clickFeedback() {
    return clickFeedbackSubject;
  }

  public Observable<Boolean> clickLater() {
    return clickLaterSubject;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

    MikuApplication application = (MikuApplication) requireContext().getApplicationContext();

    MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(requireContext());

    LayoutInflater inflater = LayoutInflater.from(getContext());
    @SuppressLint("InflateParams")
    View view = inflater.inflate(R.layout.dialog_feedback, null, false);

    Button btnReview = view.findViewById(R.id.reviewButton);
    Button btnSendFeedback = view.findViewById(R.id.sendFeedbackButton);
    Button btnAskLater = view.findViewById(R.id.askLaterButton);
    ImageButton btnClose = view.findViewById(R.id.closeButton);

    // Every click is mapped to true whatever the click event was, so subscribers learn only which
    // button was pressed.
    compositeDisposable.add(RxView.clicks(btnReview)
        .subscribe(aBoolean -> clickReviewSubject.onNext(true)));

    compositeDisposable.add(RxView.clicks(btnSendFeedback)
        .subscribe(aBoolean -> clickFeedbackSubject.onNext(true)));

    compositeDisposable.add(RxView.clicks(btnAskLater)
        .subscribe(aBoolean -> clickLaterSubject.onNext(true)));

    // Closing counts as asking later: both emit on the same stream, so a subscriber cannot tell
    // them apart.
    compositeDisposable.add(RxView.clicks(btnClose)
        .subscribe(aBoolean -> clickLaterSubject.onNext(true)));

    alertBuilder.setView(view);
    return alertBuilder.create();
  }

  @Override
  public void onDestroy() {
    // clear disposes every click subscription and leaves the composite able to accept new ones.
    compositeDisposable.clear();
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
  }
}
