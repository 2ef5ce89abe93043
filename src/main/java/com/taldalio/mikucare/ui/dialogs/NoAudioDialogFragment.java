/*
 * Shows a custom layout with an OK button and a checkbox. Each checkbox tap emits its state on the
 * hide stream, and OK dismisses without emitting anything.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.taldalio.mikucare.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class NoAudioDialogFragment extends DialogFragment {
    /**
     * Emits the checkbox's new checked state on every tap, so unchecking emits false.
     */
    private final PublishSubject<Boolean> hideSubject = PublishSubject.create();

    public Observable<Boolean> hide() {
        return hideSubject;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_no_audio, null);
        // OK only closes the dialog and sends nothing on hide.
        materialAlertDialogBuilder.setView(view)
                .setPositiveButton(R.string.infomercial_ok, (dialog, id) -> {
                    dismiss();
                });
        CheckBox checkBox = view.findViewById(R.id.check_box_hide);
        // isChecked is read after the tap has toggled the box, so the emitted value is the new
        // state.
        checkBox.setOnClickListener(v -> hideSubject.onNext(checkBox.isChecked()));

        return materialAlertDialogBuilder.create();
    }
}
