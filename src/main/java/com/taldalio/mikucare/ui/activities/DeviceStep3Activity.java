/*
 * Drives the Wi-Fi pairing route. Two broadcast receivers, registered only between onResume and
 * onPause, feed the scan list to the adapter and report completed connections to the view model.
 * Tapping a network hands it to the view model, then joins it through connectToDevice, whose
 * success flag goes to viewModel.connect. The view model's connected stream opens the Wi-Fi setup
 * screen once, carrying this screen's extras, and its deviceError stream shows errors in a dialog.
 * A scan starts on every resume and again after the location permission is granted.
 */
package com.taldalio.mikucare.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.ActivityRequestCodes;
import com.taldalio.mikucare.ui.adapters.ScanResultsAdapter;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.DeviceStep3ViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Setup step for older devices: the phone scans for Wi-Fi networks, the user picks Miku's own
 * network, and once the phone has joined it the Wi-Fi setup screen takes over.
 */
public class DeviceStep3Activity extends MikuActivity {

    private DeviceStep3ViewModel viewModel;
    private ScanResultsAdapter adapter;
    /**
     * Set from the application context in onCreate; the receivers and connectToDevice use it, and
     * they only run after onCreate has set it.
     */
    private WifiManager wifiManager;
    /**
     * Both receivers are final fields, so the instances registered in onResume are the same ones
     * unregistered in onPause.
     */
    private final WifiScanResultsAvailableBroadcastReceiver wifiScanResultsAvailable = new WifiScanResultsAvailableBroadcastReceiver();
    private final WifiConnectionChangeBroadcastReceiver wifiConnectionChanged = new WifiConnectionChangeBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_step3);

        this.viewModel = new DeviceStep3ViewModel(this.application());
        this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The view model takes the selection; the phone then joins the chosen network here.
        this.adapter = new ScanResultsAdapter(scanResult -> {
            this.viewModel.scanResultClicked(scanResult);
            connectToDevice(scanResult);
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_networks);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.adapter);

        // Only the first join of a Miku network moves on; later connection broadcasts are ignored.
        addDisposable(
            this.viewModel.connected()
                    .firstElement()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ssid -> startWifiSetupActivity())
        );

        addDisposable(
            this.viewModel.deviceError()
                    .subscribe(this::showErrorDialog)
        );

        // Scan results are only delivered with the location permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    ActivityRequestCodes.ACCESS_FINE_LOCATION_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so scan results and connection changes
        // reach the screen only while it is in the foreground; each resume also starts a fresh
        // scan to refresh the list.
        registerReceiver(wifiScanResultsAvailable, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        registerReceiver(wifiConnectionChanged, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        this.wifiManager.startScan();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(wifiScanResultsAvailable);
        unregisterReceiver(wifiConnectionChanged);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ActivityRequestCodes.ACCESS_FINE_LOCATION_REQUEST) {
            // An empty grantResults array means the request was interrupted; it is treated like a
            // refusal and shows the error dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.wifiManager.startScan();
            } else {
                showErrorDialog("Please allow access to your location so the phone can find Miku's Wi-Fi network.");
            }
        }
    }

    /**
     * Miku's own network is open, so it is joined without a password.
     */
    private void connectToDevice(ScanResult scanResult) {
        Timber.tag("pairing").d("connect to miku: %s", scanResult.SSID);
        // From Android 10 (API 29) the app only suggests the network and the system decides when
        // to join, so the view model learns only whether the suggestion was accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                    .setSsid(scanResult.SSID)
                    .build();
            int status = this.wifiManager.addNetworkSuggestions(Collections.singletonList(suggestion));
            this.viewModel.connect(status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS);
        } else {
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            // WifiConfiguration wants the SSID in double quotes, so a network named Nursery is
            // stored as "Nursery" with the quotes.
            wifiConfiguration.SSID = "\"" + scanResult.SSID + "\"";
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int netId = this.wifiManager.addNetwork(wifiConfiguration);
            // Dropping the current network before enabling the new one with disableOthers true
            // makes the phone switch to it; reconnect's boolean becomes the connect result.
            this.wifiManager.disconnect();
            this.wifiManager.enableNetwork(netId, true);
            this.viewModel.connect(this.wifiManager.reconnect());
        }
    }

    private void startWifiSetupActivity() {
        Intent intent = new Intent(this, WifiSetupActivity.class);
        // Forwarding the incoming extras keeps whatever the earlier setup steps put there for the
        // Wi-Fi setup screen.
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

    class WifiScanResultsAvailableBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Hidden networks have no name to pick, so they are left out.
            List<ScanResult> results = new ArrayList<>();
            for (ScanResult result : wifiManager.getScanResults()) {
                // A null or empty SSID is skipped; if no named network is found, the adapter still
                // gets an empty list, which replaces the previous results.
                if (result.SSID != null && !result.SSID.isEmpty()) {
                    results.add(result);
                }
            }
            adapter.takeData(results);
        }

    }

    class WifiConnectionChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiInfo info = wifiManager.getConnectionInfo();
            // Network-state broadcasts also arrive while associating or disconnecting, and only
            // COMPLETED means the link is up; the SSID is passed as the system returns it,
            // including the quotes the platform adds around UTF-8 names.
            if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
                viewModel.changeConnection(info.getSSID());
            }
        }

    }
}
