/*
 * Builds its view model from the stored copy of the device named in the intent, so the guide works
 * with the repository's record rather than the parcel. The Next button asks the view model for the
 * next step. The view model answers through one of two streams: one leads to the success screen,
 * the other to the positioning screen with the device id. Both are observed on the main thread
 * because they start activities.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.viewmodels.InstallationGuideViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Shows how to mount Miku over the crib, then moves on to positioning the device when it
 * supports it, or to the success screen.
 */
public class InstallationGuideActivity extends MikuActivity {

    private InstallationGuideViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installation_guide);

        Bundle extras = getIntent().getExtras();
        // Stays null when there are no extras or no device extra, and the view model is then built
        // with null.
        Device device = null;
        if (extras != null) {
            // The stored device, on which the capabilities the guide fetches are stored.
            Device given = extras.getParcelable("com.taldalio.mikucare.intent_device");
            // Only the id is read from the parcel; getDevice fetches the device again by that id.
            device = given != null ? application().repository().getDevice(given.realmGet$deviceId()) : null;
        }

        this.viewModel = new InstallationGuideViewModel(this.application(), device);

        Button nextButton = findViewById(R.id.button_next);
        addDisposable(RxView.clicks(nextButton).subscribe(unit -> this.viewModel.nextStep()));

        addDisposable(
            this.viewModel.startSetupSuccessActivity()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(start -> startActivity(new Intent(this, SetupSuccessActivity.class)))
        );

        addDisposable(
            this.viewModel.startDevicePositioningActivity()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::startDevicePositioningActivity)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view model is resumed on every return to the screen, not only the first.
        this.viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        this.viewModel.onDestroy();
        super.onDestroy();
    }

    private void startDevicePositioningActivity(Device device) {
        Intent intent = new Intent(this, DevicePositioningActivity.class);
        intent.putExtra("com.taldalio.mikucare.intent_device", device.realmGet$deviceId());
        // Tells the next screen it is part of setting up a new device.
        intent.putExtra("com.taldalio.mikucare.pairing_new_device", true);
        startActivity(intent);
    }
}
