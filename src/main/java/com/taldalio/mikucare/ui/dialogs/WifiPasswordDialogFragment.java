/*
 * Asks for a Wi-Fi password in a titled dialog and emits the typed text on connect when the
 * connect button is pressed. Cancel emits nothing. The title defaults to "Wi-Fi" and is replaced
 * through setTitle, which must run before the dialog is created.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.taldalio.mikucare.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class WifiPasswordDialogFragment extends DialogFragment {
    /**
     * Emits the text exactly as typed with no length check, so an empty field is emitted as well.
     */
    private final PublishSubject<String> connect = PublishSubject.create();

    private String title = "Wi-Fi";

    public Observable<String> connect() {
        return connect;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_wifi_password, null);
        TextInputEditText passwordEditText = view.findViewById(R.id.text_password);

        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.wifi_password_connect, (dialog, which) -> {
                    Editable editable = passwordEditText.getText();
                    // getText can return null, and then nothing is emitted.
                    if (editable != null) {
                        String password = editable.toString();
                        connect.onNext(password);
                    }
                })
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> {
                });

        return builder.create();
    }

    /**
     * Returns this for chaining; it only takes effect if called before onCreateDialog.
     */
    public WifiPasswordDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }
}
