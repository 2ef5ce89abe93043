/*
 * Shows a one-button notice with a close icon in a custom layout and reports through RxJava
 * subjects. Setters fill the title, message and button label before creation, and onCreateDialog
 * copies them into the layout and turns clicks into emissions. OK emits true on clickButton and
 * then dismisses, while the close icon only dismisses. Every dismissal emits true on dismissed,
 * and the click subscriptions are held until onDestroy.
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

public class IllnessDialogFragment extends DialogFragment {
    private final PublishSubject<Boolean> hideSubject = PublishSubject.create();
    /**
     * Only ever emits true, from the OK button.
     */
    private final PublishSubject<Boolean> clickButtonSubject = PublishSubject.create();
    /**
     * Emits true from onDismiss, after OK, after close, or on any other dismissal.
     */
    private final PublishSubject<Boolean> dismissedSubject = PublishSubject.create();

    private String title;
    private String message;
    /**
     * Label used for the single button when setPositiveButton is not called.
     */
    private String positiveButton = "OK";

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

        // These keys are saved in onSaveInstanceState and restored here after recreation.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("com.taldalio.mikucare.title");
            message = savedInstanceState.getString("com.taldalio.mikucare.message");
            positiveButton = savedInstanceState.getString("com.taldalio.mikucare.positive_button");
        }

        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_illness, null);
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

        Button yesButton = rootView.findViewById(R.id.btn_okay);
        yesButton.setText(positiveButton);
        // OK emits true before dismissing, so subscribers see clickButton ahead of dismissed.
        compositeDisposable.add(RxView.clicks(yesButton).subscribe(ignore -> {
            clickButtonSubject.onNext(true);
            dismiss();
        }));

        ImageButton closeBtn = rootView.findViewById(R.id.btn_close);
        // Close emits nothing of its own, so subscribers learn of it only through dismissed, with
        // no clickButton value before it.
        compositeDisposable.add(RxView.clicks(closeBtn).subscribe(ignore -> dismiss()));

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
        // clear disposes both click subscriptions from onCreateDialog, while leaving the container
        // able to take new ones.
        compositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        dismissedSubject.onNext(true);
        super.onDismiss(dialog);
    }

    /**
     * Setters return this for chaining and must run before onCreateDialog reads the fields.
     */
    public IllnessDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public IllnessDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public IllnessDialogFragment setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }
}
