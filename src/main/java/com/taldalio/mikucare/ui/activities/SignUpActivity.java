/*
 * Binds the sign-up form to SignUpViewModel. Each text field streams its content into the matching
 * setter, and the view model decides when the form is complete and what a submit does. Its output
 * streams drive the button state, error dialogs and the next screens. Results from the two child
 * screens come back through onActivityResult and go to buySource or confirmedSignUp, which lets
 * the view model carry on. The success stream opens the dashboard through LoginActivity's shared
 * intent helper.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.ActivityRequestCodes;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.SignUpViewModel;
import com.taldalio.mikucare.viewmodels.data.CognitoResult;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Account creation: the form, then BuySourceActivity for where the device was bought, then
 * ConfirmPhoneNumberActivity for the sign-up code, then the dashboard.
 */
public class SignUpActivity extends MikuActivity {
    private SignUpViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        viewModel = new SignUpViewModel(application());

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_first_name))
                        .subscribe(viewModel::firstName)
        );

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_last_name))
                        .subscribe(viewModel::lastName)
        );

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_email))
                        .subscribe(viewModel::email)
        );

        // The country field is normalised before it reaches the view model: " us " is trimmed and
        // uppercased to "US".
        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_country))
                        .subscribe((s) -> viewModel.countryNameCode(s.toString().trim().toUpperCase()))
        );

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_phone))
                        .subscribe(viewModel::phone)
        );

        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_password))
                        .subscribe(viewModel::password)
        );

        Button signUpButton = findViewById(R.id.button_sign_up);
        // The button starts disabled. formCompleted then sets it to whatever it emits, and
        // isSubmitting turns it off while a submission is running.
        signUpButton.setEnabled(false);

        addDisposable(
                RxView.clicks(signUpButton)
                        .subscribe((o) -> viewModel.signUp())
        );

        addDisposable(viewModel.formCompleted().subscribe(signUpButton::setEnabled));

        addDisposable(
                viewModel.isSubmitting()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((isSubmitting) -> signUpButton.setEnabled(!isSubmitting))
        );

        // Errors arrive as ready-made message strings, and each one opens its own dialog under the
        // same tag.
        addDisposable(
                viewModel.signUpError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showErrorDialog)
        );

        // The request code lets onActivityResult tell the buy-source answer from the
        // phone-confirmation answer.
        addDisposable(
                viewModel.startBuySource()
                        .subscribe((o) -> startActivityForResult(new Intent(this, BuySourceActivity.class),
                                ActivityRequestCodes.BUY_SOURCE_REQUEST))
        );

        addDisposable(
                viewModel.confirmSignUp()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::startConfirmPhoneNumberActivity)
        );

        addDisposable(
                viewModel.signUpSuccess()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((user) -> startDashboardActivity())
        );
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as backing out of either child screen, is ignored, so the view
        // model is not told to continue.
        if (resultCode != RESULT_OK) {
            return;
        }

        // The buy-source result needs its data intent for the two string extras; the confirmation
        // result carries nothing that is read, so only its request code and status are checked.
        if (requestCode == ActivityRequestCodes.BUY_SOURCE_REQUEST && data != null) {
            viewModel.buySource(data.getStringExtra("com.taldalio.mikucare.buy_source"),
                    data.getStringExtra("com.taldalio.mikucare.buy_source_other"));
        } else if (requestCode == ActivityRequestCodes.CONFIRM_PHONE_NUMBER_REQUEST) {
            viewModel.confirmedSignUp();
        }
    }

    private void startConfirmPhoneNumberActivity(CognitoResult result) {
        // The confirmation screen is built from the CognitoResult the view model emitted and
        // reports back under CONFIRM_PHONE_NUMBER_REQUEST.
        startActivityForResult(LoginActivity.confirmPhoneNumberIntent(this, result), ActivityRequestCodes.CONFIRM_PHONE_NUMBER_REQUEST);
    }

    private void startDashboardActivity() {
        startActivity(LoginActivity.dashboardIntent(this));
    }

    private void showErrorDialog(String errorMessage) {
        new MikuDialogFragment()
                .setMessage(errorMessage)
                .show(getSupportFragmentManager(), "errorDialogFragment");
    }
}
