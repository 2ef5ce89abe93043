/*
 * Shows the name of the Wi-Fi network the phone is on and passes network changes to the view
 * model. onCreate builds the view model and binds its currentNetwork stream to the text view on
 * the main thread. A broadcast receiver is registered only between onResume and onPause. On each
 * network-state broadcast it reads the current connection info and forwards the SSID once
 * association has completed. onDestroy lets the view model tear down before the activity goes.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.viewmodels.WifiSettingsViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class WifiSettingsActivity extends MikuActivity {

    private WifiSettingsViewModel viewModel;
    private WifiManager wifiManager;
    /**
     * Created once and kept final so the same instance is registered in onResume and unregistered
     * in onPause; unregisterReceiver throws IllegalArgumentException for a receiver that was never
     * registered.
     */
    private final WifiConnectionChangeBroadcastReceiver wifiConnectionChanged = new WifiConnectionChangeBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_settings);

        this.viewModel = new WifiSettingsViewModel(this.application());
        this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        TextView networkTextView = findViewById(R.id.text_network);
        addDisposable(
            this.viewModel.currentNetwork()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(networkTextView::setText)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only NETWORK_STATE_CHANGED_ACTION is listened for, so scan results and other Wi-Fi
        // broadcasts never reach the receiver.
        IntentFilter connectionIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiConnectionChanged, connectionIntentFilter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(wifiConnectionChanged);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.viewModel.onDestroy();

        super.onDestroy();
    }

    class WifiConnectionChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiInfo info = wifiManager.getConnectionInfo();
            // Intermediate supplicant states such as authenticating or associating are skipped, so
            // the view model only hears about finished connections; the SSID is passed exactly as
            // WifiInfo returns it, which on Android includes surrounding double quotes for UTF-8
            // names.
            if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                String ssid = info.getSSID();
                viewModel.changeConnection(ssid);
            }
        }

    }

}
