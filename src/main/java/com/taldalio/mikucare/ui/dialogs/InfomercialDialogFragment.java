/*
 * Shows a custom layout with a close icon and a checkbox. Each tap on the checkbox emits its state
 * on the hide stream, and the close icon only dismisses.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.taldalio.mikucare.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class InfomercialDialogFragment extends DialogFragment {
    /**
     * Emits the checkbox's new checked state on every tap, true or false, so unchecking is
     * reported too.
     */
    private final PublishSubject<Boolean> hideSubject = PublishSubject.create();

    public Observable<Boolean> hide() {
        return hideSubject;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_infomercial, null);
        ImageButton closeButton = view.findViewById(R.id.btn_close);
        CheckBox checkBox = view.findViewById(R.id.check_box_hide);

        // Plain listeners rather than Rx subscriptions, so nothing needs disposing when the
        // fragment is destroyed.
        closeButton.setOnClickListener(v -> dismiss());
        // isChecked is read in the click listener after the tap has toggled the box, so it reports
        // the new state.
        checkBox.setOnClickListener(v -> hideSubject.onNext(checkBox.isChecked()));

        builder.setView(view);

        return builder.create();
    }
}
