/*
 * Shows the SSIDs of preferred and other networks as two lists, each rebuilt whenever
 * ScanWifiNetworksViewModel emits, plus a Scan button that asks the view model for a new scan.
 * While a scan runs, the progress view is visible and Scan is disabled, so a second scan cannot be
 * started from this screen.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Crypto;
import com.taldalio.mikucare.models.WifiNetworkScan;
import com.taldalio.mikucare.viewmodels.ScanWifiNetworksViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The networks the device sees in a scan, preferred ones first; "scan" asks the device again.
 */
public class ScanWifiNetworksActivity extends MikuActivity {
    private ScanWifiNetworksViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_wifi_networks);

        viewModel = new ScanWifiNetworksViewModel(application());

        View scanning = findViewById(R.id.view_scanning);
        Button scan = findViewById(R.id.button_scan);
        addDisposable(viewModel.isScanning().subscribe(isScanning -> {
            scanning.setVisibility(isScanning ? View.VISIBLE : View.GONE);
            scan.setEnabled(!isScanning);
        }));
        addDisposable(RxView.clicks(scan).subscribe(o -> viewModel.scan()));

        ListView preferred = findViewById(R.id.list_preferred_networks);
        // Each emission replaces the adapter instead of updating it, so each list shows exactly
        // the most recent set.
        addDisposable(viewModel.preferredNetworks().subscribe(networks ->
                preferred.setAdapter(ssidAdapter(networks))));
        ListView other = findViewById(R.id.list_other_networks);
        addDisposable(viewModel.otherNetworks().subscribe(networks ->
                other.setAdapter(ssidAdapter(networks))));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * Maps each scan result to its SSID, passed through Crypto.cleanUtf8, and wraps the strings in
     * a plain one-line list adapter. An empty list gives an empty adapter.
     */
    private ArrayAdapter<String> ssidAdapter(List<WifiNetworkScan> networks) {
        List<String> ssids = new ArrayList<>();
        for (WifiNetworkScan network : networks) {
            ssids.add(Crypto.cleanUtf8(network.ssid));
        }
        return new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ssids);
    }
}
