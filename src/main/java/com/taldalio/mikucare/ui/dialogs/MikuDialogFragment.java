/*
 * Builds a standard alert dialog from an optional title, message and up to two button labels, and
 * reports button presses and dismissal through RxJava subjects. Callers chain setters before
 * showing. onCreateDialog restores all four fields from saved state and adds each part only when
 * its value is non-null. show is overridden to commit the add transaction allowing state loss, so
 * it can be called after the host's state has been saved.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Objects;

import timber.log.Timber;

public class MikuDialogFragment extends DialogFragment {

    private String title;
    private String message;
    /**
     * Defaults to OK, so a positive button appears unless a caller sets it to null; the negative
     * button appears only when set.
     */
    private String positiveButton = "OK";
    private String negativeButton;

    /**
     * true for the positive button, false for the negative one; the alert's buttons dismiss the
     * dialog after their handler, so dismissed follows.
     */
    private final PublishSubject<Boolean> buttonClicked = PublishSubject.create();
    private final PublishSubject<Boolean> dismissed = PublishSubject.create();

    private static final String TAG = "MikuDialogFragment";

    public Observable<Boolean> buttonClicked() {
        return buttonClicked;
    }

    public Observable<Boolean> dismissed() {
        return dismissed;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Timber.tag(TAG).d("onCreateDialog");
        // The dialog returned by the superclass is discarded; the builder below makes the one that
        // is shown.
        super.onCreateDialog(savedInstanceState);

        // All four keys written in onSaveInstanceState are read back, null values included, so a
        // recreated dialog shows the same parts.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("com.taldalio.mikucare.title");
            message = savedInstanceState.getString("com.taldalio.mikucare.message");
            positiveButton = savedInstanceState.getString("com.taldalio.mikucare.positive_button");
            negativeButton = savedInstanceState.getString("com.taldalio.mikucare.negative_button");
        }

        // Objects.requireNonNull throws at once if the fragment is not attached to an activity.
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(Objects.requireNonNull(getActivity()));

        if (title != null) {
            materialAlertDialogBuilder.setTitle(title);
        }

        if (message != null) {
            materialAlertDialogBuilder.setMessage(message);
        }

        // Each part is optional: a null value leaves that part out of the dialog entirely.
        if (positiveButton != null) {
            materialAlertDialogBuilder.setPositiveButton(positiveButton, (dialog, which) -> buttonClicked.onNext(true));
        }

        if (negativeButton != null) {
            materialAlertDialogBuilder.setNegativeButton(negativeButton, (dialog, which) -> buttonClicked.onNext(false));
        }

        return materialAlertDialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.taldalio.mikucare.title", title);
        outState.putString("com.taldalio.mikucare.message", message);
        outState.putString("com.taldalio.mikucare.positive_button", positiveButton);
        outState.putString("com.taldalio.mikucare.negative_button", negativeButton);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Emits true on every dismissal, whether from a button, back press or an outside tap.
        dismissed.onNext(true);
        super.onDismiss(dialog);
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Does not call DialogFragment.show, which commits with plain commit and throws once the
        // host's state is saved; commitAllowingStateLoss skips that check, so the dialog can be
        // lost if that state is later restored.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // An IllegalStateException still raised by the transaction is printed rather than
            // passed to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Setters return this for chaining and must run before onCreateDialog reads the fields.
     */
    public MikuDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public MikuDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public MikuDialogFragment setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public MikuDialogFragment setNegativeButton(String negativeButton) {
        this.negativeButton = negativeButton;
        return this;
    }
}
