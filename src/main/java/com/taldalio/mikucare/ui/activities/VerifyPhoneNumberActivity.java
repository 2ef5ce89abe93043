/*
 * Lets the user submit or skip verifying a phone number, starting from the number and new-user
 * flag in the launching intent's extras. Both text fields are bound both ways to a
 * VerifyPhoneNumberViewModel, and the submit and skip buttons call into it. Its confirmPhone
 * stream starts the code-entry screen for a result, and its error stream shows a dialog. This
 * screen ends with a show_dashboard result either from the view model's done stream or from a
 * successful reply of the confirmation screen. The view model is released in onDestroy.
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
import com.taldalio.mikucare.viewmodels.VerifyPhoneNumberViewModel;
import com.taldalio.mikucare.viewmodels.data.CognitoResult;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Asks for the phone number to verify (prefilled with the phone_number extra), saves it and hands
 * over to ConfirmPhoneNumberActivity for the code; finishes with show_dashboard like that screen.
 */
public class VerifyPhoneNumberActivity extends MikuActivity {
    private VerifyPhoneNumberViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone_number);

        // The launching intent may carry no extras; the screen then starts with an empty number
        // and newUser false.
        Bundle extras = getIntent().getExtras();
        String phoneNumber = "";
        boolean newUser = false;
        if (extras != null) {
            phoneNumber = extras.getString("com.taldalio.mikucare.phone_number", "");
            newUser = extras.getBoolean("com.taldalio.mikucare.new_user", false);
        }

        // The stored credentials go along for the confirmation step; status 1 verifies the
        // phone_number attribute of the signed-in user.
        viewModel = new VerifyPhoneNumberViewModel(application(), phoneNumber,
                application().repository().getEmail(), application().repository().getPassword(),
                CognitoResult.CONFIRM_PHONE_NUMBER, newUser);

        TextInputEditText countryText = findViewById(R.id.text_country);
        TextInputEditText phoneText = findViewById(R.id.text_phone);

        // The view model's values are written into the fields first, so the fields' first
        // emissions already carry them back.
        addDisposable(viewModel.countryNameCode().subscribe(countryText::setText));
        addDisposable(viewModel.phoneNumber().subscribe(phoneText::setText));

        // The country is trimmed and upper-cased before it reaches the view model, so typing " us
        // " sets "US".
        addDisposable(
                RxTextView.textChanges(countryText)
                        .subscribe((s) -> viewModel.countryNameCode(s.toString().trim().toUpperCase()))
        );

        // The raw CharSequence goes to the view model untouched, so any formatting of the number
        // is left to it.
        addDisposable(
                RxTextView.textChanges(phoneText)
                        .subscribe(viewModel::phoneNumber)
        );

        addDisposable(
                RxView.clicks((Button) findViewById(R.id.button_submit))
                        .subscribe((o) -> viewModel.submit())
        );

        addDisposable(
                RxView.clicks((Button) findViewById(R.id.button_skip))
                        .subscribe((o) -> viewModel.skip())
        );

        // The CognitoResult is handed unchanged to LoginActivity's intent builder, and the request
        // code lets onActivityResult recognise the reply.
        addDisposable(
                viewModel.confirmPhone()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::startConfirmPhoneNumberActivity)
        );

        // No observeOn is applied here, so finish runs on whichever thread the done stream emits
        // on.
        addDisposable(
                viewModel.done()
                        .subscribe(this::finishVerifyPhoneNumber)
        );

        // A failed code request is reported from Cognito's thread, so the dialog is shown on the
        // main thread.
        addDisposable(
                viewModel.error()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showErrorDialog)
        );
    }

    @Override
    protected void onDestroy() {
        // The view model is released before the superclass tears the activity down.
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply that carries data ends this screen, so a cancelled confirmation
        // leaves it open to submit again or skip. A missing show_dashboard extra counts as true.
        if (requestCode == ActivityRequestCodes.CONFIRM_PHONE_NUMBER_REQUEST && resultCode == RESULT_OK && data != null) {
            finishVerifyPhoneNumber(data.getBooleanExtra("com.taldalio.mikucare.show_dashboard", true));
        }
    }

    private void startConfirmPhoneNumberActivity(CognitoResult result) {
        startActivityForResult(LoginActivity.confirmPhoneNumberIntent(this, result), ActivityRequestCodes.CONFIRM_PHONE_NUMBER_REQUEST);
    }

    /**
     * The tag "errorDialogFragment" is the tag tests look up to see that a failure was reported.
     */
    private void showErrorDialog(String errorMessage) {
        new MikuDialogFragment()
                .setMessage(errorMessage)
                .show(getSupportFragmentManager(), "errorDialogFragment");
    }

    private void finishVerifyPhoneNumber(boolean showDashboard) {
        Intent intent = new Intent();
        intent.putExtra("com.taldalio.mikucare.show_dashboard", showDashboard);
        setResult(RESULT_OK, intent);
        finish();
    }
}
