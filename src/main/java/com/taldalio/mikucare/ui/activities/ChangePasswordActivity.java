/*
 * Runs the change-password form. The current, new and repeated passwords stream into the view
 * model on every text change. The view model's completion flag and submitting flag both drive the
 * save button. A successful change returns RESULT_OK and closes the screen. A failure shows its
 * message in a dialog. The forgot-password button opens a separate screen without closing this
 * one.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.ChangePasswordViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class ChangePasswordActivity extends MikuActivity {

    private ChangePasswordViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        viewModel = new ChangePasswordViewModel(application());

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_current_password))
                    .subscribe(viewModel::currentPassword)
        );

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_new_password))
                        .subscribe(viewModel::newPassword)
        );

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_repeat_new_password))
                        .subscribe(viewModel::repeatNewPassword)
        );

        Button saveButton = findViewById(R.id.button_save);
        // The button starts disabled, so it cannot be pressed before formCompleted first emits
        // true.
        saveButton.setEnabled(false);

        // Each click calls save(). Repeated clicks are held back only by the button being disabled
        // while a submission runs.
        addDisposable(
                RxView.clicks(saveButton)
                        .subscribe((o) -> viewModel.save())
        );

        addDisposable(
                RxView.clicks((Button) findViewById(R.id.button_forgot_password))
                        .subscribe((o) -> startForgotPasswordActivity())
        );

        // This stream and isSubmitting below both set the save button's enabled state, so
        // whichever emits last decides it.
        addDisposable(
                viewModel.formCompleted()
                        .subscribe(saveButton::setEnabled)
        );

        // Results are moved to the main thread before setResult and finish() are called or the
        // dialog is shown.
        addDisposable(
                viewModel.changePasswordSuccess()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((b) -> finishChangePassword())
        );

        addDisposable(
                viewModel.changePasswordError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showErrorDialog)
        );

        // The button is disabled while a request is in flight and re-enabled when submitting turns
        // false, even after a failure.
        addDisposable(
                viewModel.isSubmitting()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((isSubmitting) -> saveButton.setEnabled(!isSubmitting))
        );

    }

    private void finishChangePassword() {
        // The result carries no extras. RESULT_OK alone tells the caller the change succeeded.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showErrorDialog(String errorMessage) {
        new MikuDialogFragment()
                .setMessage(errorMessage)
                .show(getSupportFragmentManager(), "errorDialogFragment");
    }

    private void startForgotPasswordActivity() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

}
