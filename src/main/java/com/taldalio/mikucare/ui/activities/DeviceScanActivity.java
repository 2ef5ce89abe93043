/*
 * Runs a Bluetooth LE scan only while the screen is in the foreground. Each result whose name
 * starts with "miku", in any letter case, is handed to the view model. The view model's device
 * list feeds the adapter, and a click on a device comes back through the view model to start the
 * next screen. The scanner and the scanning flag are shared by the start and stop helpers and the
 * scan callback, so each start is matched by exactly one stop. The intent extras this screen
 * received are forwarded to whichever screen follows.
 */
package com.taldalio.mikucare.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.BluetoothDeviceAdapter;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.DeviceScanViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Locale;

import timber.log.Timber;

/**
 * Bluetooth LE scan for Miku devices; picking one moves on to choosing its Wi-Fi network, or
 * straight to connecting when an already set up device is paired again.
 */
public class DeviceScanActivity extends MikuActivity {

    private DeviceScanViewModel viewModel;
    /**
     * Cached once found. It stays null while no adapter or LE scanner could be obtained.
     */
    private BluetoothLeScanner scanner;
    /**
     * True from a successful startScan until stopScan or a scan failure. It stops the same
     * callback from being registered twice.
     */
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Devices without a name cannot be told apart in the list, and only Miku devices are
            // offered.
            if (name != null && name.toLowerCase(Locale.US).startsWith("miku")) {
                viewModel.addDevice(device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Timber.e("bluetooth scan failed: %s", errorCode);
            // Clearing the flag lets the next retry or resume start a fresh scan instead of being
            // skipped by the guard in startScan.
            scanning = false;
            showErrorDialog("Sorry, we could not scan for Miku devices.");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        this.viewModel = new DeviceScanViewModel(this.application());

        BluetoothDeviceAdapter adapter = new BluetoothDeviceAdapter(this.viewModel);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        addDisposable(
            this.viewModel.devices()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(adapter::takeData)
        );

        addDisposable(
            this.viewModel.clickDevice()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::startNextActivity)
        );

        Button retryButton = findViewById(R.id.button_retry);
        // The scan is stopped first so the flag is cleared and startScan really restarts. Clearing
        // in between means the list shows only devices found by the new scan.
        addDisposable(RxView.clicks(retryButton).subscribe(unit -> {
            stopScan();
            this.viewModel.clearDevices();
            startScan();
        }));

        // A camera the scan does not find is set up over its own Wi-Fi access point.
        addDisposable(RxView.clicks(findViewById(R.id.button_wifi_setup)).subscribe(unit -> {
            stopScan();
            Intent intent = new Intent(this, DeviceStep2Activity.class);
            if (getIntent().getExtras() != null) {
                // Extras such as the repairing flag travel on. The bluetooth extra is set to false
                // to mark this route.
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent.putExtra("com.taldalio.mikucare.bluetooth", false));
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, the turn-on-Bluetooth dialog reappears on each resume
        // for as long as no scanner can be found.
        startScan();
    }

    @Override
    protected void onPause() {
        stopScan();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.viewModel.onDestroy();
        super.onDestroy();
    }

    private void startScan() {
        if (this.scanner == null) {
            // Looked up on each start until found: it is null while Bluetooth is off, which may
            // change while the screen is open.
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
            // Each step may yield null: no manager, no adapter, or no LE scanner. Any of these
            // leaves the scanner unset.
            this.scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        }
        if (this.scanner == null) {
            showErrorDialog("Please turn on Bluetooth to find Miku.");
            return;
        }
        if (!this.scanning) {
            Timber.tag("pairing").d("start bluetooth scan");
            this.scanning = true;
            this.scanner.startScan(this.scanCallback);
        }
    }

    private void stopScan() {
        // Calling this without a scanner, or when no scan is running, does nothing, so onPause and
        // the click handlers can always call it.
        if (this.scanner != null && this.scanning) {
            this.scanning = false;
            this.scanner.stopScan(this.scanCallback);
        }
    }

    /**
     * A device that is paired again keeps its Wi-Fi network, so the network choice is skipped.
     */
    private void startNextActivity(BluetoothDevice device) {
        // The scan is stopped before leaving so the callback does not keep adding devices behind
        // the next screen.
        stopScan();
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing key both count as not repairing, which leads to the network
        // choice.
        boolean repairing = extras != null && extras.getBoolean("com.taldalio.mikucare.repairing", false);
        Intent intent = new Intent(this, repairing ? ConnectingToWifiActivity.class : SelectWifiNetworkActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The device's address is added to the forwarded extras so the next screen knows which
        // device was picked.
        intent.putExtra("com.taldalio.mikucare.device_address", device.getAddress());
        startActivity(intent);
    }

    private void showErrorDialog(String error) {
        // Every call creates a new dialog under the same tag, so repeated errors can stack
        // dialogs.
        MikuDialogFragment dialog = new MikuDialogFragment().setMessage(error);
        dialog.show(getSupportFragmentManager(), "errorDialogFragment");
    }
}
