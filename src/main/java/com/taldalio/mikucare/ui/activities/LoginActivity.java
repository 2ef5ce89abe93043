/*
 * Feeds the email and password fields into the view model, which decides when the form is
 * complete, submits it and emits one of several outcomes. formCompleted and isSubmitting both set
 * the login button's enabled state, and whichever emitted last decides it. A sign-in that needs
 * the phone number confirmed goes through VerifyPhoneNumberActivity or ConfirmPhoneNumberActivity
 * for a result. An OK result from either tells the view model to carry on. Success opens the
 * dashboard as a fresh task.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.ActivityRequestCodes;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.LoginViewModel;
import com.taldalio.mikucare.viewmodels.data.CognitoResult;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Email and password sign-in; a phone that still needs a code goes through
 * ConfirmPhoneNumberActivity before the dashboard opens.
 */
public class LoginActivity extends MikuActivity {
    private LoginViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        viewModel = new LoginViewModel(application());

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_email))
                        .subscribe(viewModel::email)
        );

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_password))
                        .subscribe(viewModel::password)
        );

        Button loginButton = findViewById(R.id.button_login);
        // Stays disabled until formCompleted first emits true.
        loginButton.setEnabled(false);

        addDisposable(
                RxView.clicks(loginButton)
                        .subscribe((o) -> viewModel.login())
        );

        addDisposable(
                RxView.clicks((Button) findViewById(R.id.button_forgot_password))
                        .subscribe((o) -> startActivity(new Intent(this, ForgotPasswordActivity.class)))
        );

        addDisposable(
                viewModel.formCompleted()
                        .subscribe(loginButton::setEnabled)
        );

        // True disables the button during a submit; false enables it again whatever the form's
        // state.
        addDisposable(
                viewModel.isSubmitting()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((isSubmitting) -> loginButton.setEnabled(!isSubmitting))
        );

        addDisposable(
                viewModel.loginError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showErrorDialog)
        );

        // The unverified phone (status 1) gets its code from the verification screen, as from the
        // dashboard; the SMS sign-in code (status 2) is confirmed directly.
        addDisposable(
                viewModel.confirmPhoneNumber()
                        .subscribe(this::startVerifyPhoneNumberActivity)
        );

        addDisposable(
                viewModel.verifyPhoneNumber()
                        .subscribe(this::startConfirmPhoneNumberActivity)
        );

        addDisposable(
                viewModel.loginSuccess()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((user) -> startDashboardActivity())
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view model is resumed on every return, including after the phone-number screens
        // finish.
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes lead to the same call; a cancel or any other result code leaves the
        // login waiting.
        if ((requestCode == ActivityRequestCodes.CONFIRM_PHONE_NUMBER_REQUEST
                || requestCode == ActivityRequestCodes.VERIFY_PHONE_NUMBER_REQUEST) && resultCode == RESULT_OK) {
            viewModel.confirmedPhoneNumber();
        }
    }

    /** The phone-number confirmation for a sign-in, sign-up or verification that needs one. */
    static Intent confirmPhoneNumberIntent(Context context, CognitoResult result) {
        Intent intent = new Intent(context, ConfirmPhoneNumberActivity.class);
        intent.putExtra("com.taldalio.mikucare.phone_number", result.phoneNumber);
        intent.putExtra("com.taldalio.mikucare.username", result.username);
        intent.putExtra("com.taldalio.mikucare.password", result.password);
        intent.putExtra("com.taldalio.mikucare.cognito_status", result.status);
        intent.putExtra("com.taldalio.mikucare.new_user", result.isNewUser);
        return intent;
    }

    /** The dashboard as the signed-in user's new task. */
    static Intent dashboardIntent(Context context) {
        return new Intent(context, DashboardActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    private void startConfirmPhoneNumberActivity(CognitoResult result) {
        // Started for a result so onActivityResult can pick up the OK and resume the sign-in.
        startActivityForResult(LoginActivity.confirmPhoneNumberIntent(this, result), ActivityRequestCodes.CONFIRM_PHONE_NUMBER_REQUEST);
    }

    private void startVerifyPhoneNumberActivity(CognitoResult result) {
        // This screen gets only the phone number, unlike the confirmation screen, which gets every
        // field of the result.
        startActivityForResult(new Intent(this, VerifyPhoneNumberActivity.class)
                .putExtra("com.taldalio.mikucare.phone_number", result.phoneNumber), ActivityRequestCodes.VERIFY_PHONE_NUMBER_REQUEST);
    }

    private void startDashboardActivity() {
        startActivity(LoginActivity.dashboardIntent(this));
    }

    private void showErrorDialog(String errorMessage) {
        // Each error opens a new dialog under the same tag.
        new MikuDialogFragment()
                .setMessage(errorMessage)
                .show(getSupportFragmentManager(), "errorDialogFragment");
    }
}
