/*
 * Shows a background-audio notice with an OK button that closes it and a checkbox. Each tap on the
 * checkbox pushes its state to the hide stream, so subscribers learn whether the user wants the
 * notice hidden. Subscribers must attach to hide() before the user taps, because the subject does
 * not replay earlier values.
 */
package com.taldalio.mikucare.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.taldalio.mikucare.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class BackgroundAudioDialogFragment extends DialogFragment {

  private final PublishSubject<Boolean> hideSubject = PublishSubject.create();

  public Observable<Boolean> hide() {
    return hideSubject;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogTheme);

    LayoutInflater inflater = requireActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_background_audio, null);

    builder.setView(view)
        .setPositiveButton(R.string.infomercial_ok, (dialog, id) -> dismiss());

    final CheckBox checkBox = view.findViewById(R.id.check_box_hide);
    // Emits the checkbox state after every click, so checking and then unchecking emits true and
    // then false. Closing with OK emits nothing.
    checkBox.setOnClickListener(v -> hideSubject.onNext(checkBox.isChecked()));


    return builder.create();
  }
}
