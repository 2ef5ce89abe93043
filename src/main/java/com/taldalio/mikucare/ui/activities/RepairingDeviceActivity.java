/*
 * Reads the pairing route from the launching intent and, when Next is tapped, starts setup again
 * at its first screen: AllowAccessActivity for the Bluetooth route, DeviceStep2Activity otherwise.
 * The pairing flag, the Bluetooth flag and the device id are passed on unchanged, and the
 * repairing extra is always set to false.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;

/**
 * Shown after a device paired to another account was reset: once Miku has restarted, setup starts
 * again from the beginning of the route it came from.
 */
public class RepairingDeviceActivity extends MikuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repairing_device);

        Bundle extras = getIntent().getExtras();
        // These defaults apply when the intent has no extras at all: a new-device pairing on the
        // non-Bluetooth route, with no device id.
        boolean pairNewDevice = true;
        boolean bluetooth = false;
        String deviceId = null;
        if (extras != null) {
            pairNewDevice = extras.getBoolean("com.taldalio.mikucare.pairing_new_device", true);
            // The older Wi-Fi route does not send the flag.
            bluetooth = extras.getBoolean("com.taldalio.mikucare.bluetooth", false);
            deviceId = extras.getString("com.taldalio.mikucare.intent_device");
        }
        // These are effectively final copies, so the click lambda can capture them.
        final boolean restartBluetooth = bluetooth;
        final boolean restartPairNewDevice = pairNewDevice;
        final String restartDeviceId = deviceId;

        Button nextButton = findViewById(R.id.button_next);
        addDisposable(RxView.clicks(nextButton).subscribe(unit -> {
            // The reset device needs its Wi-Fi network again, so this is not a repair any more.
            Intent intent = new Intent(this, restartBluetooth ? AllowAccessActivity.class : DeviceStep2Activity.class)
                    .putExtra("com.taldalio.mikucare.pairing_new_device", restartPairNewDevice)
                    .putExtra("com.taldalio.mikucare.bluetooth", restartBluetooth)
                    .putExtra("com.taldalio.mikucare.intent_device", restartDeviceId)
                    .putExtra("com.taldalio.mikucare.repairing", false)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // FLAG_ACTIVITY_CLEAR_TOP removes any screens above the target if it is already on the
            // stack. finish() removes this screen either way.
            finish();
        }));
    }
}
