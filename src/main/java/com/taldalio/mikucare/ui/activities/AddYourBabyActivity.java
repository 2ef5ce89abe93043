package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.viewmodels.AddYourBabyViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The baby profile of one device (extra intent_device, its id). When pairing a new device it leads
 * on to the installation guide; otherwise it returns the saved device as its result.
 */
public class AddYourBabyActivity extends MikuActivity {
    private AddYourBabyViewModel viewModel;
    private boolean pairingNewDevice;
    private final List<String> relationValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_your_baby);

        String deviceId = getIntent().getStringExtra("com.taldalio.mikucare.intent_device");
        pairingNewDevice = getIntent().getBooleanExtra("com.taldalio.mikucare.pairing_new_device", false);

        viewModel = new AddYourBabyViewModel(application(), deviceId);

        TextInputEditText name = findViewById(R.id.text_name);
        TextInputEditText dob = findViewById(R.id.text_dob);
        TextInputEditText gender = findViewById(R.id.text_gender);
        CheckBox premature = findViewById(R.id.check_box_premature);
        TextView relation = findViewById(R.id.text_relation);

        addDisposable(RxTextView.textChanges(name).subscribe(viewModel::name));
        addDisposable(RxTextView.textChanges(dob).subscribe(text -> viewModel.dob(text.toString())));
        addDisposable(RxTextView.textChanges(gender).subscribe(text -> viewModel.gender(text.toString())));
        addDisposable(RxView.clicks(premature).subscribe(o -> viewModel.isPremature(premature.isChecked())));

        addDisposable(viewModel.relationValues().subscribe(values -> {
            relationValues.clear();
            relationValues.addAll(values);
        }));
        addDisposable(RxView.clicks(relation).subscribe(o -> showRelationPicker(relation)));

        // The fetched device fills the form once; the edits above then flow back to the view model.
        addDisposable(viewModel.device().subscribe(device -> {
            name.setText(device.realmGet$subjectName());
            dob.setText(device.realmGet$subjectDob());
            gender.setText(device.realmGet$subjectGender());
            premature.setChecked(device.realmGet$subjectIsPremature());
            relation.setText(device.realmGet$subjectRelation());
        }));

        addDisposable(RxView.clicks(findViewById(R.id.btn_info))
                .subscribe(o -> startActivity(new Intent(this, BabyHelpActivity.class))));

        Button next = findViewById(R.id.button_next);
        addDisposable(RxView.clicks(next).subscribe(o -> viewModel.next()));
        addDisposable(viewModel.deviceSaved().subscribe(this::handleDeviceSaved));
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

    private void showRelationPicker(TextView relation) {
        String[] items = relationValues.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setItems(items, (dialog, which) -> {
                    relation.setText(items[which]);
                    viewModel.relation(items[which]);
                })
                .show();
    }

    private void handleDeviceSaved(Device device) {
        if (pairingNewDevice) {
            startActivity(new Intent(this, InstallationGuideActivity.class).putExtra("com.taldalio.mikucare.intent_device", device));
        } else {
            // DeviceDetailActivity reads the device back under request code 8.
            setResult(RESULT_OK, new Intent().putExtra("com.taldalio.mikucare.intent_device", device));
        }
        finish();
    }
}
