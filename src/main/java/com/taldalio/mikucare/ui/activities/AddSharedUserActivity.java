/*
 * Builds an AddSharedUserViewModel for the device passed in the intent, pushes every input into it
 * and shows its outputs on the views. The view model does the submitting. Its invite results
 * either close the screen or show an error dialog, and its code errors show a dialog too.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.services.responses.AddDeviceUserResponse;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.AddSharedUserViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites someone by email to a device, with their relation to the baby and their access level.
 */
public class AddSharedUserActivity extends MikuActivity {
    private AddSharedUserViewModel viewModel;
    /**
     * Kept in step with the view model so the picker can be built at click time. It stays empty
     * until the first emission, which gives an empty picker.
     */
    private final List<String> relationValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shared_user);

        Bundle extras = getIntent().getExtras();
        Device device = null;
        if (extras != null) {
            // With no extras the view model gets a null device.
            device = extras.getParcelable("com.taldalio.mikucare.intent_device");
        }
        viewModel = new AddSharedUserViewModel(application(), device);

        TextInputLayout emailLayout = findViewById(R.id.view_email);
        TextInputEditText email = findViewById(R.id.text_email);
        addDisposable(RxTextView.textChanges(email).subscribe(viewModel::email));
        addDisposable(viewModel.isEmailValid()
                .subscribe(valid -> emailLayout.setError(valid ? null : "Enter a valid email address")));

        TextView relation = findViewById(R.id.text_relation);
        addDisposable(viewModel.relationValues().subscribe(values -> {
            relationValues.clear();
            relationValues.addAll(values);
        }));
        // The label follows the view model's relation, including picks made in the dialog.
        addDisposable(viewModel.relationChanged().subscribe(relation::setText));
        addDisposable(RxView.clicks(relation).subscribe(o -> showRelationPicker()));

        RadioGroup accessLevel = findViewById(R.id.radio_group_access);
        // Any id other than the live button maps to "full", including -1 when the group is
        // cleared.
        accessLevel.setOnCheckedChangeListener((group, checkedId) ->
                viewModel.accessLevel(checkedId == R.id.radio_access_live ? "live" : "full"));

        Button submit = findViewById(R.id.button_submit);
        // Until isValid first emits, the button keeps the enabled state set in the layout.
        addDisposable(viewModel.isValid().subscribe(submit::setEnabled));
        addDisposable(RxView.clicks(submit).subscribe(o -> viewModel.submit()));

        // Dialogs are shown from the main thread, so these two streams are observed there.
        addDisposable(viewModel.otpError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showErrorDialog));
        addDisposable(viewModel.usersInvited()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleUsersInvited));
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * Closes the screen when every invite went through, otherwise shows the first error.
     */
    private void handleUsersInvited(List<AddDeviceUserResponse> responses) {
        // Example: [success, failure with null error] shows the default error string and keeps the
        // screen open, while an empty list closes it.
        for (AddDeviceUserResponse response : responses) {
            if (!response.success) {
                showErrorDialog(response.error != null ? response.error : getString(R.string.error_default));
                return;
            }
        }
        finish();
    }

    private void showRelationPicker() {
        // The array is a snapshot, so the picked index always points into the items this dialog
        // shows, even if the list changes later.
        String[] items = relationValues.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setItems(items, (dialog, which) -> viewModel.relation(items[which]))
                .show();
    }

    private void showErrorDialog(String error) {
        new MikuDialogFragment()
                .setMessage(error)
                .setPositiveButton(getString(android.R.string.ok))
                .show(getSupportFragmentManager(), "errorDialogFragment");
    }
}
