/*
 * Drives the password-reset flow through ForgotPasswordViewModel. The email field and the submit
 * button feed the view model, and its streams enable the button, open the code-entry screen and
 * show result dialogs. When the view model emits an email for code entry, ResetPasswordActivity is
 * started for a result. Its new password and code come back through onActivityResult and go to
 * verifyPassword, whose outcome arrives on the success or error stream.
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
import com.taldalio.mikucare.viewmodels.ForgotPasswordViewModel;

public class ForgotPasswordActivity extends MikuActivity {
    private ForgotPasswordViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        viewModel = new ForgotPasswordViewModel(application());

        final TextInputEditText text = findViewById(R.id.text_email);

        // The binding runs both ways: typed text goes to the view model, and its email stream
        // writes back into the field.
        addDisposable(RxTextView.textChanges(text).subscribe(viewModel::email));

        Button submitButton = findViewById(R.id.button_submit);

        addDisposable(RxView.clicks(submitButton).subscribe((event) -> {
            viewModel.submit();
        }));

        addDisposable(viewModel.email().subscribe(text::setText));
        // Submit stays enabled only while the view model reports the form as complete.
        addDisposable(viewModel.formCompleted().subscribe(submitButton::setEnabled));
        addDisposable(viewModel.getForgotPasswordCode().subscribe(this::getForgotPasswordCode));
        addDisposable(viewModel.forgotPasswordSuccess().subscribe((event) -> showSuccessDialog()));
        addDisposable(viewModel.forgotPasswordError().subscribe(this::showErrorDialog));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 5 must match the one used in getForgotPasswordCode; cancelled results and
        // other codes are ignored.
        if (requestCode == 5 && resultCode == RESULT_OK) {

            final String newPassword = data.getStringExtra("com.taldalio.mikucare.intent_new_password");
            final String code = data.getStringExtra("com.taldalio.mikucare.intent_code");

            // Missing or empty values stop here, so verifyPassword is never called with blank
            // input.
            if (newPassword == null || code == null || newPassword.isEmpty() || code.isEmpty()) {
                return;
            }

            viewModel.verifyPassword(newPassword, code);
        }
    }

    private void getForgotPasswordCode(String email) {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        // The email goes to the reset screen as its destination extra, and the result returns
        // under request code 5.
        intent.putExtra("com.taldalio.mikucare.intent_destination", email);
        startActivityForResult(intent, 5);
    }

    private void showSuccessDialog() {

        MikuDialogFragment dialogFragment = new MikuDialogFragment()
                .setMessage("Your password has been reset.");

        dialogFragment.show(getSupportFragmentManager(), "successDialogFragment");
    }

    private void showErrorDialog(String error) {

        MikuDialogFragment dialogFragment = new MikuDialogFragment()
                .setMessage(error);

        dialogFragment.show(getSupportFragmentManager(), "errorDialogFragment");
    }
}
