/*
 * Asks for a network name typed by hand, with a title and message that default to text about no
 * networks being found. Pressing Next emits the typed name on next, and every dismissal, including
 * the one after Next, emits true on dismissed. With no cancel button, back press or an outside tap
 * is the other way out, and that reports only on dismissed.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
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

public class WifiSsidDialogFragment extends DialogFragment {
    private final PublishSubject<String> next = PublishSubject.create();
    /**
     * Emits true from onDismiss, so after Next it follows the next emission and otherwise arrives
     * alone.
     */
    private final PublishSubject<Boolean> dismissed = PublishSubject.create();

    /**
     * Default texts shown unless replaced by the setters before creation.
     */
    private String title = "Unable to find Wi-Fi networks";
    private String message = "Please enter the name of the Wi-Fi network you want your Miku to join:";

    public Observable<String> next() {
        return next;
    }

    public Observable<Boolean> dismissed() {
        return dismissed;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        dismissed.onNext(true);
        super.onDismiss(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_wifi_ssid, null);
        TextInputEditText ssidEditText = view.findViewById(R.id.text_ssid);

        builder.setTitle(title)
                .setMessage(message)
                .setView(view)
                .setPositiveButton("Next", (dialog, which) -> {
                    Editable editable = ssidEditText.getText();
                    // getText can return null, and then nothing is emitted on next.
                    if (editable != null) {
                        String ssid = editable.toString();
                        next.onNext(ssid);
                    }
                });

        return builder.create();
    }

    /**
     * Setters return this for chaining and only take effect if called before onCreateDialog.
     */
    public WifiSsidDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public WifiSsidDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }
}
