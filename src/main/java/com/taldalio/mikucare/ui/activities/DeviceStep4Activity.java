/*
 * Setup step that asks for microphone (RECORD_AUDIO) permission through a checkbox and then moves
 * on. onCreate reads the device id and repairing flag from the launching intent, links the
 * checkbox to checkPermissions, and sets its tick from the current grant.
 * onRequestPermissionsResult sets the tick again after the system prompt. The next button picks
 * the destination from the repairing flag: a new pairing passes the device id on to the
 * baby-profile screen, and a repair goes straight to the success screen.
 */
package com.taldalio.mikucare.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;

public class DeviceStep4Activity extends MikuActivity {
    /**
     * Shows whether RECORD_AUDIO is granted; a tick by the user only starts a request, and the
     * final tick is set from the actual grant.
     */
    private CheckBox microphoneSwitch;

    private String deviceId;
    /**
     * Stays false when there are no extras or no repairing key, so the new-pairing path is the
     * fallback.
     */
    private boolean repairing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_step4);

        Bundle extras = getIntent().getExtras();
        deviceId = null;

        if(extras != null) {
            deviceId = extras.getString("com.taldalio.mikucare.intent_device");
            repairing = extras.getBoolean("com.taldalio.mikucare.repairing", false);
        }

        microphoneSwitch = findViewById(R.id.check_box_microphone);
        microphoneSwitch.setChecked(false);

        // Only a tick starts a request; a click that unticks just clears the box and leaves any
        // granted permission as it is.
        addDisposable(RxView.clicks(microphoneSwitch).subscribe((o) -> {
            if (microphoneSwitch.isChecked()) {
                checkPermissions();
            }
        }));

        // Replaces the earlier false, so a permission granted on an earlier visit shows as ticked.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        microphoneSwitch.setChecked(permissionGranted);

        Button nextButton = findViewById(R.id.button_next);

        addDisposable(RxView.clicks(nextButton).subscribe((o) -> {
            if (this.repairing) {
                startSetupSuccessActivity();
            } else {
                startAddYourBabyActivity();
            }
        }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty results array, as from an interrupted request, counts as denied and
                // unticks the box.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                microphoneSwitch.setChecked(permissionGranted);
            }
        }
    }

    private void checkPermissions() {
        // When a rationale is due, the explanation dialog comes first, and whatever button result
        // it emits goes on to the system request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            MikuDialogFragment micPermissionPopup = new MikuDialogFragment()
                    .setMessage(getString(R.string.device_step_4_microphone_info));

            addDisposable(micPermissionPopup.buttonClicked().subscribe((promptResult) -> {
                requestPermissions();
            }));

            micPermissionPopup.show(getSupportFragmentManager(), "PermissionDialog");
        } else {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        // Request code 2 must match the case in onRequestPermissionsResult, or the checkbox is
        // never updated from the result.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
    }

    private void startAddYourBabyActivity() {
        Intent intent = new Intent(this, AddYourBabyActivity.class);
        intent.putExtra("com.taldalio.mikucare.intent_device", deviceId);
        intent.putExtra("com.taldalio.mikucare.pairing_new_device", true);
        startActivity(intent);
    }

    private void startSetupSuccessActivity() {
        Intent intent = new Intent(this, SetupSuccessActivity.class);
        startActivity(intent);
    }
}
