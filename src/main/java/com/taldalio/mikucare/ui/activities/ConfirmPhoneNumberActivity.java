/*
 * Confirms a phone number with a PIN code sent to it. The phone number, credentials, status code
 * and new-user flag come from the launching intent and are passed to the view model. The view
 * model feeds the message text and decides when the flow is done. A complete PIN entry is sent to
 * the view model for checking, and the resend button asks for a new code. On completion the
 * activity returns RESULT_OK with a flag that tells the caller whether to show the dashboard.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.ConfirmPhoneNumberViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class ConfirmPhoneNumberActivity extends MikuActivity {

    private static final String TAG = "ConfirmPhoneActivity";

    private ConfirmPhoneNumberViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_phone_number);

        Bundle extras = getIntent().getExtras();

        // These defaults apply when the intent has no extras at all or lacks a key. The message
        // then reads "your phone", the credentials are empty, the status is 0 and the new-user
        // flag is false.
        String phoneNumber = "your phone";
        String username = "";
        String password = "";
        int status = 0;
        boolean newUser = false;
        if (extras != null) {
            phoneNumber = extras.getString("com.taldalio.mikucare.phone_number", "your phone");
            username = extras.getString("com.taldalio.mikucare.username", "");
            password = extras.getString("com.taldalio.mikucare.password", "");
            status = extras.getInt("com.taldalio.mikucare.cognito_status", 0);
            newUser = extras.getBoolean("com.taldalio.mikucare.new_user", false);
        }

        Timber.d("confirm phone new user: %s", newUser);

        viewModel = new ConfirmPhoneNumberViewModel(application(), phoneNumber, username, password, status, newUser);

        TextView messageView = findViewById(R.id.text_message);
        addDisposable(
                viewModel.phoneNumber()
                        .subscribe((s) -> {
                            Timber.tag(TAG).d("set phone number to: %s", s);
                            // The resource string is used as a format pattern with the number as
                            // its argument. It is then parsed as HTML, so markup in the resource
                            // is rendered.
                            messageView.setText(Html.fromHtml(String.format(getString(R.string.confirm_phone_number_message), s)));
                        })
        );

        PinEntryEditText pinEntryText = findViewById(R.id.txt_pin_entry);
        // The listener fires only once every PIN box is filled, and the whole sequence is passed
        // to the view model.
        pinEntryText.setOnPinEnteredListener((sequence) -> viewModel.code(sequence));

        addDisposable(
                RxView.clicks((Button) findViewById(R.id.button_resend))
                    .subscribe((o) -> viewModel.resend())
        );

        // The boolean from done() becomes the show_dashboard extra in the result.
        addDisposable(
            viewModel.done()
                .subscribe(this::finishConfirmPhoneNumber)
        );

        // Error messages are moved to the main thread before the dialog is shown.
        addDisposable(
                viewModel.error()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showErrorDialog)
        );

        addDisposable(
                viewModel.isSubmitting()
                        .subscribe((isSubmitting) -> {
                            // PIN entry is locked while a code is being submitted, which stops a
                            // second entry during the request.
                            pinEntryText.setEnabled(!isSubmitting);
                        })
        );
    }

    @Override
    protected void onDestroy() {
        // The view model is torn down before the base class destroys the activity.
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving through Up finishes without setResult, so the caller receives
            // RESULT_CANCELED.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void finishConfirmPhoneNumber(boolean showDashboard) {
        Timber.tag(TAG).d("finish confirm phone number: %s", showDashboard);
        Intent intent = new Intent();
        intent.putExtra("com.taldalio.mikucare.show_dashboard", showDashboard);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showErrorDialog(String errorMessage) {
        new MikuDialogFragment()
                .setMessage(errorMessage)
                .show(getSupportFragmentManager(), "errorDialogFragment");
    }

}
