/*
 * Shows a yes/no prompt with a close icon in a custom layout and reports what the user did through
 * three RxJava subjects instead of listener callbacks. Callers chain the setters before the dialog
 * is created and subscribe to clickButton, hide and dismissed. onCreateDialog copies the fields
 * into the layout and turns each button's clicks into emissions. Yes only emits true and leaves
 * the dialog open, no emits false and dismisses, and the close icon emits on hide and dismisses.
 * Every dismissal then ends with an emission on dismissed, and the click subscriptions are held
 * until onDestroy.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

public class HealthSurveyPromptDialogFragment extends DialogFragment {

    /**
     * Emits true when the close icon is tapped, kept apart from clickButton so closing the prompt
     * is not read as answering no.
     */
    private final PublishSubject<Boolean> hideSubject = PublishSubject.create();
    /**
     * Carries the answer: true from the positive button, false from the negative one.
     */
    private final PublishSubject<Boolean> clickButtonSubject = PublishSubject.create();
    /**
     * Emits true from onDismiss, so it follows a no or close tap and also any other dismissal,
     * such as back press.
     */
    private final PublishSubject<Boolean> dismissedSubject = PublishSubject.create();

    private String title;
    private String message;
    /**
     * Button labels used when no setter is called; they replace the layout's own button text in
     * onCreateDialog.
     */
    private String positiveButton = "YES";
    private String negativeButton = "NO";

    /**
     * Subjects are handed out typed as Observable, so subscribers can listen but not emit.
     */
    public Observable<Boolean> hide() {
        return hideSubject;
    }

    public Observable<Boolean> clickButton() {
        return clickButtonSubject;
    }

    public Observable<Boolean> dismissed() {
        return dismissedSubject;
    }

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by the superclass is discarded; the builder below makes the one that
        // is shown.
        super.onCreateDialog(savedInstanceState);

        // onSaveInstanceState writes these keys, so after recreation the values set before showing
        // are read back from them.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("com.taldalio.mikucare.title");
            message = savedInstanceState.getString("com.taldalio.mikucare.message");
            positiveButton = savedInstanceState.getString("com.taldalio.mikucare.positive_button");
        }

        // Inflated without a parent because the alert dialog builder takes it as its content view.
        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_health_survey_prompt, null);
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme);

        // A null title or message leaves whatever text the layout itself defines.
        if (title != null) {
            TextView titleTextView = rootView.findViewById(R.id.text_title);
            titleTextView.setText(title);
        }

        if (message != null) {
            TextView messageTextView = rootView.findViewById(R.id.text_message);
            messageTextView.setText(message);
        }

        Button yesButton = rootView.findViewById(R.id.btn_yes);
        yesButton.setText(positiveButton);
        // Yes only reports true; the dialog stays open until the caller dismisses it.
        compositeDisposable.add(RxView.clicks(yesButton).subscribe(ignore -> clickButtonSubject.onNext(true)));

        Button noButton = rootView.findViewById(R.id.btn_no);
        noButton.setText(negativeButton);
        // Emits before dismissing, so subscribers see false ahead of the dismissed event.
        compositeDisposable.add(RxView.clicks(noButton).subscribe(ignore -> {
            clickButtonSubject.onNext(false);
            dismiss();
        }));

        ImageButton closeBtn = rootView.findViewById(R.id.btn_close);
        compositeDisposable.add(RxView.clicks(closeBtn).subscribe(ignore -> {
            hideSubject.onNext(true);
            dismiss();
        }));

        materialAlertDialogBuilder.setView(rootView);

        return materialAlertDialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.taldalio.mikucare.title", title);
        outState.putString("com.taldalio.mikucare.message", message);
        outState.putString("com.taldalio.mikucare.positive_button", positiveButton);
    }

    @Override
    public void onDestroy() {
        // clear disposes every click subscription made in onCreateDialog, while leaving the
        // container able to take new ones.
        compositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        dismissedSubject.onNext(true);
        super.onDismiss(dialog);
    }

    /**
     * Setters return this for chaining and must run before onCreateDialog reads the fields; calls
     * made after that do not change a dialog already built.
     */
    public HealthSurveyPromptDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public HealthSurveyPromptDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public HealthSurveyPromptDialogFragment setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public HealthSurveyPromptDialogFragment setNegativeButton(String negativeButton) {
        this.negativeButton = negativeButton;
        return this;
    }
}
