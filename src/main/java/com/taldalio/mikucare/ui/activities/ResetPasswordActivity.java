/*
 * Collects a reset code and a new password typed twice, and feeds every edit to
 * ResetPasswordViewModel, which decides when Submit is enabled and whether the reset worked. A
 * success event returns the code and new password to the caller as RESULT_OK extras and closes the
 * screen. A failure shows its message in a dialog and leaves the form open for another try.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.ResetPasswordViewModel;

/**
 * Takes the reset code sent to the destination given by ForgotPasswordActivity and a new password,
 * and returns both to it as the result.
 */
public class ResetPasswordActivity extends MikuActivity {
    private ResetPasswordViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        viewModel = new ResetPasswordViewModel(application());

        String destination = getIntent().getStringExtra("com.taldalio.mikucare.intent_destination");
        TextView messageView = findViewById(R.id.text_message);
        // A missing destination extra falls back to "you", which gives "Enter the code sent to you
        // and a new password."
        messageView.setText("Enter the code sent to " + (destination != null ? destination : "you") + " and a new password.");

        // Each textChanges stream emits the field's current text when subscribed and again on
        // every edit, so the view model always holds the latest value of all three fields.
        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_code))
                        .subscribe(viewModel::code)
        );

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_new_password))
                        .subscribe(viewModel::newPassword)
        );

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_repeat_new_password))
                        .subscribe(viewModel::repeatNewPassword)
        );

        Button submitButton = findViewById(R.id.button_submit);

        addDisposable(
                RxView.clicks(submitButton)
                        .subscribe((o) -> viewModel.reset())
        );

        // Submit's enabled state comes only from the view model; this screen never checks the
        // fields itself.
        addDisposable(viewModel.formCompleted().subscribe(submitButton::setEnabled));
        addDisposable(viewModel.resetPasswordError().subscribe(this::showErrorDialog));
        addDisposable(viewModel.resetPasswordSuccess().subscribe(this::finishResetPassword));
    }

    @Override
    protected void onDestroy() {
        // The view model is created per activity in onCreate, so it is released here.
        viewModel.onDestroy();
        super.onDestroy();
    }

    private void finishResetPassword(ResetPasswordViewModel.PasswordReset reset) {
        Intent intent = new Intent();
        // The caller reads both values back under these two keys, so renaming either key breaks
        // the hand-off.
        intent.putExtra("com.taldalio.mikucare.intent_new_password", reset.newPassword);
        intent.putExtra("com.taldalio.mikucare.intent_code", reset.code);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showErrorDialog(String errorMessage) {
        // Closing this dialog leaves the reset screen open, so the user can correct the code or
        // the password.
        new MikuDialogFragment()
                .setMessage(errorMessage)
                .show(getSupportFragmentManager(), "errorDialogFragment");
    }
}
