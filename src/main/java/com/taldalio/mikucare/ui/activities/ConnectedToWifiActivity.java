/*
 * Shows a looping "connected to Wi-Fi" animation. One second later it opens the next setup screen:
 * pairing step 4 when a new device is being paired, otherwise the setup-success screen. The device
 * id and repairing flag are forwarded only on the pairing path.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.taldalio.mikucare.R;

public class ConnectedToWifiActivity extends MikuActivity {

    private String deviceId;
    /**
     * This defaults to true, so a launch without extras continues to pairing step 4, carrying a
     * null device id.
     */
    private boolean pairingNewDevice = true;
    private boolean repairing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_to_wifi);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            deviceId = extras.getString("com.taldalio.mikucare.intent_device");
            pairingNewDevice = extras.getBoolean("com.taldalio.mikucare.pairing_new_device", true);
            repairing = extras.getBoolean("com.taldalio.mikucare.repairing", false);
        } else {
            deviceId = null;
        }

        LottieAnimationView animation = findViewById(R.id.animation_view);
        animation.setAnimation(R.raw.connected_to_wifi);
        animation.setRepeatCount(LottieDrawable.INFINITE);
        animation.playAnimation();

        // The delay is 1000 ms on the main looper. This activity is not finished when the next
        // screen starts, so it stays on the back stack.
        new Handler(Looper.getMainLooper()).postDelayed(this::startNextActivity, 1000);
    }

    private void startNextActivity() {
        Intent next;
        if (pairingNewDevice) {
            next = new Intent(this, DeviceStep4Activity.class);
            next.putExtra("com.taldalio.mikucare.intent_device", deviceId);
            next.putExtra("com.taldalio.mikucare.repairing", repairing);
        } else {
            // The success screen is started without any extras.
            next = new Intent(this, SetupSuccessActivity.class);
        }
        startActivity(next);
    }
}
