/*
 * Shows the selected device's current and saved Wi-Fi networks from WifiNetworksViewModel and
 * sends the user's actions back to it. The device picker is shared with
 * SharedUserSettingsActivity. Deletions of saved networks come through promptDeleteNetwork, which
 * this activity answers with a confirmation dialog before it calls confirmRemoveNetwork. The view
 * model also decides when the controls are usable and when the no-access overlay covers the
 * screen.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Crypto;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.WifiNetworkScan;
import com.taldalio.mikucare.ui.adapters.SavedNetworksAdapter;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.WifiNetworksViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The Wi-Fi networks a network-managed device has saved: the one it is on, the others with a
 * delete button each, and "change" to scan for another.
 */
public class WifiNetworksActivity extends MikuActivity {
    private WifiNetworksViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_networks);

        // Built before the picker, which reads its device streams.
        viewModel = new WifiNetworksViewModel(application());
        SharedUserSettingsActivity.showDevicePicker(this, viewModel.deviceNames(), viewModel.deviceIndexChanged(), viewModel::selectDevice);

        TextView currentNetwork = findViewById(R.id.text_network);
        // A network without connectivity data is shown as not connected; otherwise its ssid goes
        // through Crypto.cleanUtf8 before display, as it does in the delete dialog.
        addDisposable(viewModel.currentNetwork().subscribe(current -> {
            if (current.connectivity != null) {
                currentNetwork.setText(Crypto.cleanUtf8(current.connectivity.ssid));
            } else {
                currentNetwork.setText(getString(R.string.device_detail_not_connected));
            }
        }));

        Button change = findViewById(R.id.button_change);
        addDisposable(RxView.clicks(change).subscribe(o -> viewModel.clickChange()));
        addDisposable(viewModel.startScanWifiNetworksActivity().subscribe(this::startScanWifiNetworksActivity));

        Button deleteCurrent = findViewById(R.id.button_delete);
        addDisposable(RxView.clicks(deleteCurrent).subscribe(o -> viewModel.deleteCurrentNetwork()));

        RecyclerView recyclerView = findViewById(R.id.recycler_networks);
        SavedNetworksAdapter adapter = new SavedNetworksAdapter(viewModel);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // Saved networks move to the main thread before takeData, because the adapter updates
        // views.
        addDisposable(viewModel.networks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::takeData));

        addDisposable(viewModel.promptDeleteNetwork()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showDeleteNetworkDialog));

        // The device's networks can only be changed while its API is reachable.
        addDisposable(viewModel.enableControls().subscribe(enable -> {
            change.setEnabled(enable);
            deleteCurrent.setEnabled(enable);
            recyclerView.setEnabled(enable);
        }));

        View viewNoAccess = findViewById(R.id.view_no_access);
        addDisposable(viewModel.noAccess().subscribe(noAccess ->
                viewNoAccess.setVisibility(noAccess ? View.VISIBLE : View.GONE)));
        // The back button is looked up inside the overlay, so it exists even while the overlay is
        // hidden; tapping it finishes the activity.
        Button back = viewNoAccess.findViewById(R.id.button_back);
        addDisposable(RxView.clicks(back).subscribe(unit -> finish()));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    private void startScanWifiNetworksActivity(Device device) {
        startActivity(new Intent(this, ScanWifiNetworksActivity.class));
    }

    private void showDeleteNetworkDialog(WifiNetworkScan network) {
        MikuDialogFragment dialog = new MikuDialogFragment()
                .setMessage("Remove " + Crypto.cleanUtf8(network.ssid) + " from the device?")
                .setPositiveButton(getString(android.R.string.ok))
                .setNegativeButton(getString(android.R.string.cancel));
        // Only a positive click passes the filter, so cancel leaves the network in place; the
        // network named in the message is the one removed.
        addDisposable(dialog.buttonClicked()
                .filter(positive -> positive)
                .subscribe(positive -> viewModel.confirmRemoveNetwork(network)));
        dialog.show(getSupportFragmentManager(), "DeleteNetworkDialog");
    }
}
