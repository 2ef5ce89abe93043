package com.taldalio.mikucare.ui.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.ActivityRequestCodes;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;

/**
 * First screen of the Bluetooth setup: asks for the permissions a Bluetooth LE scan needs and for
 * Bluetooth to be on, then moves on to the setup steps with the extras it was started with.
 */
public class AllowAccessActivity extends MikuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allow_access);

        Button nextButton = findViewById(R.id.button_next);
        addDisposable(RxView.clicks(nextButton).subscribe(unit -> checkPermissions()));
    }

    /**
     * From Android 12 scanning and connecting have their own permissions; the location permission
     * is still asked so scan results are not filtered out.
     */
    private String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void checkPermissions() {
        boolean granted = true;
        for (String permission : permissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            checkBluetooth();
        } else {
            int requestCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? ActivityRequestCodes.BLUETOOTH_CONNECT_SCAN_REQUEST
                    : ActivityRequestCodes.ACCESS_FINE_LOCATION_REQUEST;
            ActivityCompat.requestPermissions(this, permissions(), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ActivityRequestCodes.BLUETOOTH_CONNECT_SCAN_REQUEST
                || requestCode == ActivityRequestCodes.ACCESS_FINE_LOCATION_REQUEST) {
            // An empty result means the request was cancelled, which counts as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                checkBluetooth();
            } else {
                showErrorDialog("Miku is set up over Bluetooth. Please allow access to continue.");
            }
        }
    }

    private void checkBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null) {
            showErrorDialog("This phone does not support Bluetooth.");
        } else if (!adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ActivityRequestCodes.ACCESS_BLUETOOTH_REQUEST);
        } else {
            startDeviceStep2Activity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityRequestCodes.ACCESS_BLUETOOTH_REQUEST && resultCode == RESULT_OK) {
            startDeviceStep2Activity();
        }
    }

    private void startDeviceStep2Activity() {
        Intent intent = new Intent(this, DeviceStep2Activity.class);
        // The caller's extras (baby, device, pairing, bluetooth and repairing flags) go along
        // unchanged.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    private void showErrorDialog(String error) {
        MikuDialogFragment dialog = new MikuDialogFragment().setMessage(error);
        dialog.show(getSupportFragmentManager(), "errorDialogFragment");
    }
}
