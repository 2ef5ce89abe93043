/*
 * Offers three photo actions in a titled dialog with a cancel button and exposes each action as
 * its own stream. Clicks on each button feed a subject, and all three subjects also feed
 * dismissDialog, whose one subscription closes the dialog after any action. Callers subscribe
 * through the getters.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Objects;

public class TakeAvatarDialog extends DialogFragment {
    /**
     * Typed Object because RxBinding's clicks stream emits a placeholder value rather than data.
     */
    private final PublishSubject<Object> removePhotoClick = PublishSubject.create();
    private final PublishSubject<Object> takePhotoClick = PublishSubject.create();
    private final PublishSubject<Object> choosePhotoClick = PublishSubject.create();

    /**
     * Receives every emission of the three action subjects; any emission closes the dialog.
     */
    private final PublishSubject<Object> dismissDialog = PublishSubject.create();

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(Objects.requireNonNull(getActivity()));

        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_take_avatar, null, false);

        // Passing the subject as the observer forwards each click straight into it.
        RxView.clicks(rootView.findViewById(R.id.btn_remove_photo)).subscribe(removePhotoClick);
        RxView.clicks(rootView.findViewById(R.id.btn_take_photo)).subscribe(takePhotoClick);
        RxView.clicks(rootView.findViewById(R.id.btn_choose_from_library)).subscribe(choosePhotoClick);

        // Any of the three actions closes the dialog through dismissDialog.
        removePhotoClick.subscribe(dismissDialog);
        takePhotoClick.subscribe(dismissDialog);
        choosePhotoClick.subscribe(dismissDialog);

        materialAlertDialogBuilder.setView(rootView);
        materialAlertDialogBuilder.setTitle(R.string.dialog_take_avatar_change_profile_photo);
        // Cancel has a null listener, so it only closes the dialog and emits on none of the
        // streams.
        materialAlertDialogBuilder.setNegativeButton(android.R.string.cancel, null);

        Dialog dialog = materialAlertDialogBuilder.create();
        // Subscribed after create so the lambda can capture the built dialog; this is the one
        // subscription held for disposal in onDestroy.
        compositeDisposable.add(dismissDialog.subscribe(ignore -> dialog.dismiss()));

        return dialog;
    }

    @Override
    public void onDestroy() {
        // clear disposes the dismissDialog subscription while leaving the container able to take
        // new ones.
        compositeDisposable.clear();
        super.onDestroy();
    }

    public Observable<Object> getRemovePhotoClick() {
        return removePhotoClick;
    }

    public Observable<Object> getTakePhotoClick() {
        return takePhotoClick;
    }

    public Observable<Object> getChoosePhotoClick() {
        return choosePhotoClick;
    }
}
