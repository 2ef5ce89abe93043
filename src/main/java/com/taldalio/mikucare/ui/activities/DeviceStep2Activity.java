/*
 * Waits for the Next button, then opens the next setup screen chosen by the bluetooth flag read
 * once in onCreate, and forwards this screen's extras to it unchanged.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;

/**
 * Setup step that asks for Miku to be plugged in, then connects to it: over Bluetooth for newer
 * devices, through its own Wi-Fi network for older ones.
 */
public class DeviceStep2Activity extends MikuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_step2);

        Bundle extras = getIntent().getExtras();
        // Without the flag the older Wi-Fi route is taken.
        boolean bluetooth = extras != null && extras.getBoolean("com.taldalio.mikucare.bluetooth", false);

        Button nextButton = findViewById(R.id.button_next);
        addDisposable(RxView.clicks(nextButton).subscribe(unit -> {
            Intent intent = new Intent(this, bluetooth ? DeviceScanActivity.class : DeviceStep3Activity.class);
            // The whole bundle is passed on so later steps see the same flags and data as this
            // one; with no extras the next screen starts with none.
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
        }));
    }
}
