/*
 * Asks for an access code in a Material alert dialog, emits the entered text on the submit stream
 * and then closes. The OK button stays disabled while the field is empty, and each tap checks the
 * text again before emitting. Subscribers must attach to submit() before the user taps OK, because
 * a PublishSubject does not replay earlier values.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.taldalio.mikucare.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class AccessCodeDialogFragment extends DialogFragment {

  private final PublishSubject<String> submit = PublishSubject.create();

  public Observable<String> submit() {
    return submit;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(requireActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_access_code, null);
    TextInputEditText textCode = view.findViewById(R.id.text_code);
    Button okButton = view.findViewById(R.id.button_ok);
    // The field is empty when the dialog opens, so the button starts disabled; onTextChanged
    // enables it once any character is present.
    okButton.setEnabled(false);
    textCode.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString();
        okButton.setEnabled(!text.isEmpty());
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    okButton.setOnClickListener(v -> {
      Editable s = textCode.getText();
      // getText on the field can return null, so the click handler checks it again instead of
      // relying only on the button's enabled state.
      if (s == null) {
        return;
      }
      String text = s.toString();
      if (text.isEmpty()) {
        return;
      }
      submit.onNext(text);
      // onNext runs before dismiss, so subscribers receive the code while the dialog is still
      // open.
      dismiss();
    });

    TextView helpText = view.findViewById(R.id.text_help);
    // Without this movement method, links in the help text would not respond to taps.
    helpText.setMovementMethod(LinkMovementMethod.getInstance());

    alertBuilder.setView(view);
    return alertBuilder.create();
  }

}
