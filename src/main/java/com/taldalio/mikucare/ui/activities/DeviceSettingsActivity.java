/*
 * Lists the account's devices in a RecyclerView whose adapter is fed by the view model's device
 * stream and reports row and trash taps back to that same view model. The view model answers with
 * two event streams: one asks for a removal prompt, the other for the details screen. This
 * activity turns each event into a dialog or an intent. A removal reaches the view model only
 * through confirmRemoveDevice, after the dialog's positive button. Every subscription goes to the
 * base activity's disposables, and the view model is told of onDestroy before the superclass runs.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.ui.adapters.DeviceSettingsAdapter;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.DeviceSettingsViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The account's devices: a row opens the device's details, its trash button removes it after a
 * confirmation.
 */
public class DeviceSettingsActivity extends MikuActivity {
    private DeviceSettingsViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        viewModel = new DeviceSettingsViewModel(application());

        RecyclerView recyclerView = findViewById(R.id.recycler);
        DeviceSettingsAdapter adapter = new DeviceSettingsAdapter(viewModel);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The observeOn moves each emitted list to the main thread before takeData updates the
        // adapter, whatever thread the view model emits on.
        addDisposable(viewModel.devices()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::takeData));

        addDisposable(viewModel.promptRemoveDevice().subscribe(this::showRemoveDeviceDialog));
        addDisposable(viewModel.startDeviceDetailsActivity().subscribe(this::startDeviceDetailActivity));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    private void showRemoveDeviceDialog(Device device) {
        MikuDialogFragment dialog = new MikuDialogFragment()
                .setTitle(getString(R.string.device_detail_remove_device_dialog_title))
                .setMessage(getString(R.string.device_detail_remove_device_dialog_message))
                .setPositiveButton(getString(android.R.string.ok))
                .setNegativeButton(getString(android.R.string.cancel));
        // Only a positive click (true) passes the filter, so cancel leaves the device in place;
        // the device captured here is the one the prompt was raised for.
        addDisposable(dialog.buttonClicked()
                .filter(positive -> positive)
                .subscribe(positive -> viewModel.confirmRemoveDevice(device)));
        dialog.show(getSupportFragmentManager(), "RemoveDeviceDialog");
    }

    private void startDeviceDetailActivity(Device device) {
        Intent intent = new Intent(this, DeviceDetailActivity.class)
                .putExtra("com.taldalio.mikucare.intent_device", device);
        startActivity(intent);
    }
}
