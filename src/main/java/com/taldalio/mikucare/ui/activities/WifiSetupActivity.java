/*
 * Walks the user through putting a device on a home Wi-Fi network: it scans nearby networks, lets
 * the user pick one or type an SSID, asks for a password, joins networks on request and moves on
 * to the next screen once pairing ends. onCreate wires every view and subscribes to the view
 * model's event streams. Each event switches between three panes (scanning, connecting, error),
 * opens a dialog or starts another activity. Scan results, connection changes and newly available
 * Wi-Fi networks flow back to the view model through two broadcast receivers and a network
 * callback, registered in onResume and removed in onPause. NSD discovery follows the same
 * resume/pause cycle, while a multicast lock is held from onCreate until onDestroy. The Wi-Fi scan
 * itself starts only after the view model emits the device name.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Crypto;
import com.taldalio.mikucare.libs.NetworkCredentials;
import com.taldalio.mikucare.libs.NsdHelper;
import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.models.WifiNetwork;
import com.taldalio.mikucare.services.responses.PairDeviceResponse;
import com.taldalio.mikucare.ui.adapters.WifiNetworksAdapter;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.ui.dialogs.WifiPasswordDialogFragment;
import com.taldalio.mikucare.ui.dialogs.WifiSsidDialogFragment;
import com.taldalio.mikucare.ui.views.SeparatorItemDecoration;
import com.taldalio.mikucare.viewmodels.WifiSetupViewModel;
import com.taldalio.mikucare.viewmodels.data.DeviceReset;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class WifiSetupActivity extends MikuActivity {

    private WifiNetworksAdapter adapter;
    private RecyclerView recyclerView;

    private WifiSetupViewModel viewModel;
    private NsdHelper nsdHelper;
    private WifiManager wifiManager;
    private ConnectivityManager.NetworkCallback availableNetworkCallback;
    /**
     * Android drops incoming multicast on Wi-Fi unless such a lock is held, and NSD discovery
     * depends on multicast; the lock is acquired in onCreate and released in onDestroy.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Both receivers are final so onPause unregisters the very instances onResume registered; a
     * mismatch would make unregisterReceiver throw.
     */
    private final WifiScanResultsAvailableBroadcastReceiver wifiScanResultsAvailable = new WifiScanResultsAvailableBroadcastReceiver();
    private final WifiConnectionChangeBroadcastReceiver wifiConnectionChanged = new WifiConnectionChangeBroadcastReceiver();

    private TextView connectSubtitleTextView;
    private View scanningView;
    private Button nextButton;
    private TextView scanTitleTextView;
    private TextView scanMessageTextView;
    private View connectingView;
    private TextView connectTitleTextView;
    private View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setup);

        final Bundle bundle = getIntent().getExtras();
        boolean pairNewDevice;
        if (bundle != null) {
            // The extra defaults to true when the bundle exists but lacks the key, matching the
            // no-bundle case below.
            pairNewDevice = bundle.getBoolean("com.taldalio.mikucare.pairing_new_device", true);
        } else {
            // if not available, assume it's a new device
            pairNewDevice = true;
        }

        this.viewModel = new WifiSetupViewModel(this.application(), pairNewDevice);

        // get the available network callback
        this.availableNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                viewModel.bindNetwork(network);
            }
        };

        this.nsdHelper = new NsdHelper(this);
        // initializeNsd has to run before discoverServices, which onResume calls each time the
        // activity comes back to the foreground.
        this.nsdHelper.initializeNsd();
        this.nsdHelper.setDeviceVersion(1);

        this.wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.multicastLock = this.wifiManager.createMulticastLock("multicastLock");
        // With reference counting, each acquire needs a matching release; this is the only
        // acquire, balanced by the single release in onDestroy.
        this.multicastLock.setReferenceCounted(true);
        this.multicastLock.acquire();

        this.scanningView = findViewById(R.id.view_scanning);
        this.connectingView = findViewById(R.id.view_connecting);
        // The screen starts on the scanning pane; the connecting and error panes stay hidden until
        // view model events switch them on.
        this.connectingView.setVisibility(View.GONE);

        this.scanTitleTextView = findViewById(R.id.text_scan_title);
        this.scanMessageTextView = findViewById(R.id.text_scan_message);

        this.connectTitleTextView = findViewById(R.id.text_connect_title);
        this.connectSubtitleTextView = findViewById(R.id.text_connect_subtitle);

        this.errorView = findViewById(R.id.view_error);
        this.errorView.setVisibility(View.GONE);

        Button retryButton = findViewById(R.id.button_retry);
        addDisposable(
            RxView.clicks(retryButton).subscribe(unit -> this.viewModel.retryPairing())
        );

        this.recyclerView = findViewById(R.id.recycler_networks);
        this.adapter = new WifiNetworksAdapter(this.viewModel);
        this.recyclerView.setAdapter(adapter);

        // Configure recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.recyclerView.getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        SeparatorItemDecoration separatorItemDecoration = new SeparatorItemDecoration(this.recyclerView.getContext(),
                new int[]{R.layout.viewholder_wifi});
        this.recyclerView.addItemDecoration(separatorItemDecoration);

        this.nextButton = findViewById(R.id.button_next);
        // Next stays disabled until savedBaby enables it after the network has been saved.
        this.nextButton.setEnabled(false);
        addDisposable(
                RxView.clicks(this.nextButton).subscribe(unit -> viewModel.clickNext())
        );
        // Tapping the header opens the manual SSID prompt, for networks that do not show up in the
        // scan list.
        View loadingView = findViewById(R.id.view_header);
        addDisposable(
                RxView.clicks(loadingView).subscribe(unit ->
                    showWifiPrompt()));

        addDisposable(
            this.viewModel.wifiNetworks()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::foundWifiNetworks)
        );

        addDisposable(
            this.viewModel.networkSelected()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showPasswordDialog)
        );

        addDisposable(
            this.viewModel.networkConnected()
                    .subscribe(this::networkConnected)
        );

        // A device name triggers two things in order: it becomes the NSD service name and only
        // then does the Wi-Fi scan begin, so discovery looks for the right name before any results
        // come in.
        addDisposable(
            this.viewModel.mikuName()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(name -> {
                        this.nsdHelper.setServiceName(name);
                        startScan();
                    })
        );

        // The camera found on the home network under its name: pairing is asked at its address.
        addDisposable(
            this.nsdHelper.serviceResolved()
                    .filter(current -> current.service != null)
                    .subscribe(current -> application().repository().setIpAddress(new Repository.OnboardingIpAddress(
                            current.service.getServiceName(), current.service.getHost().getHostAddress())))
        );

        addDisposable(
            this.viewModel.pairingError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showPairingErrorDialog)
        );

        addDisposable(
            this.viewModel.connectToNetwork()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::connectToNetwork)
        );

        // Both the show-next signal and a save-baby error lead to the same connected state with
        // Next enabled; the emitted value is ignored in both.
        addDisposable(
            this.viewModel.showNextButton()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aBoolean -> savedBaby())
        );

        addDisposable(
            this.viewModel.saveBabyError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aString -> savedBaby())
        );

        addDisposable(
            this.viewModel.wifiError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showErrorDialog)
        );

        // A retry puts the screen back on the scanning pane and hides the network list and error
        // views.
        addDisposable(
            this.viewModel.retryingPairing()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(unit -> {
                        this.scanningView.setVisibility(View.VISIBLE);
                        this.connectingView.setVisibility(View.GONE);
                        this.errorView.setVisibility(View.GONE);
                    })
        );

        addDisposable(
            this.viewModel.finishOnboarding()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::startDeviceStep4Activity)
        );

        addDisposable(
            this.viewModel.finishSetupWithSuccess()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(unit -> startSetupSuccessActivity())
        );


        addDisposable(
                this.viewModel.savingWifiSsid()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::savingNetwork)
        );

        // A failure to list networks is not shown directly; checkWifi decides whether to warn the
        // user or to retry at once.
        addDisposable(
            this.viewModel.listWifiNetworksError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(errored -> this.checkWifi())
        );

        addDisposable(
            this.viewModel.reconnectToMiku()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::reconnectToMiku)
        );

        addDisposable(
            this.viewModel.deviceAlreadyPaired()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showDeviceAlreadyPaired)
        );

        addDisposable(
            this.viewModel.signedOut()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(unit -> startLandingActivity())
        );

        addDisposable(
            this.viewModel.repairDevice()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::startRepairingDeviceActivity)
        );

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The helper is created in onCreate, so this null check only matters if onResume runs
        // without it.
        if (this.nsdHelper != null) {
            this.nsdHelper.discoverServices();
        }

        // on resume register the broadcast
        IntentFilter scanIntentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiScanResultsAvailable, scanIntentFilter);

        IntentFilter connectionIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiConnectionChanged, connectionIntentFilter);

        // The request admits only Wi-Fi-transport networks, so availableNetworkCallback is not
        // called for mobile data.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (this.availableNetworkCallback != null) {
                cm.registerNetworkCallback(builder.build(), this.availableNetworkCallback);
            }
        } else {
            // Without a ConnectivityManager no callback can be registered, so the view model is
            // told to drop any bound network.
            this.viewModel.unbindNetwork();
        }
    }

    @Override
    protected void onPause() {
        if (this.nsdHelper != null) {
            this.nsdHelper.stopDiscovery();
        }

        // on pause unregister the broadcast
        unregisterReceiver(wifiScanResultsAvailable);
        unregisterReceiver(wifiConnectionChanged);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (this.availableNetworkCallback != null) {
                cm.unregisterNetworkCallback(this.availableNetworkCallback);
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.viewModel.onDestroy();

        // The lock was acquired in onCreate, so one release brings its reference count back to
        // zero.
        if (this.multicastLock != null) {
            this.multicastLock.release();
        }

        super.onDestroy();
    }

    /**
     * The scanning, connecting and error views act as one pane set; each state method shows one
     * pane (error excepted) and hides the others, and here the list pane opens with the new
     * networks.
     */
    private void foundWifiNetworks(List<WifiNetwork> wifiNetworks) {
        this.scanningView.setVisibility(View.GONE);
        this.connectingView.setVisibility(View.VISIBLE);
        this.errorView.setVisibility(View.GONE);
        this.adapter.takeData(wifiNetworks);
    }

    private void showPasswordDialog(WifiNetwork network) {
        if (network.isSecurityEnabled()) {
            // Only the dialog title uses Crypto.cleanUtf8; the raw ssid is what gets saved with
            // the password.
            WifiPasswordDialogFragment dialog = new WifiPasswordDialogFragment().setTitle(Crypto.cleanUtf8(network.ssid));
            addDisposable(
                    dialog.connect().subscribe(password -> viewModel.saveNetwork(network.ssid, password))
            );
            dialog.show(getSupportFragmentManager(), "WifiPasswordDialog");
        } else {
            // A network without security is saved straight away with an empty password, skipping
            // the dialog.
            this.viewModel.saveNetwork(network.ssid, "");
        }
    }

    /**
     * Goes back to the scanning pane, reused as a progress screen, with the title filled in from
     * the cleaned SSID through the format string.
     */
    private void savingNetwork(String ssid) {
        this.connectingView.setVisibility(View.GONE);
        this.scanningView.setVisibility(View.VISIBLE);
        this.errorView.setVisibility(View.GONE);
        String scanTitle = String.format(getString(R.string.wifi_setup_connecting_title), Crypto.cleanUtf8(ssid));
        this.scanTitleTextView.setText(scanTitle);
        this.scanMessageTextView.setText(getString(R.string.wifi_setup_connecting));
    }

    private void networkConnected(String ssid) {
        this.connectingView.setVisibility(View.GONE);
        this.scanningView.setVisibility(View.VISIBLE);
        this.errorView.setVisibility(View.GONE);
        String scanTitle = String.format(getString(R.string.wifi_setup_connecting_title), Crypto.cleanUtf8(ssid));
        this.scanTitleTextView.setText(scanTitle);
        this.scanMessageTextView.setText(getString(R.string.wifi_setup_connecting));
    }

    /**
     * After the network is saved, the list is disabled and hidden but keeps its space (INVISIBLE,
     * not GONE), and Next becomes the only way forward.
     */
    private void savedBaby() {
        this.scanningView.setVisibility(View.GONE);
        this.connectingView.setVisibility(View.VISIBLE);
        this.errorView.setVisibility(View.GONE);
        this.connectTitleTextView.setText(getString(R.string.wifi_setup_connected));
        this.recyclerView.setEnabled(false);
        this.connectSubtitleTextView.setVisibility(View.INVISIBLE);
        this.recyclerView.setVisibility(View.INVISIBLE);
        this.nextButton.setEnabled(true);
    }

    private void startDeviceStep4Activity(PairDeviceResponse pairDeviceResponse) {
        Intent intent = new Intent(this, DeviceStep4Activity.class);
        intent.putExtra("com.taldalio.mikucare.intent_device", pairDeviceResponse.deviceId);
        // When the response says the user is not the owner, the next step also gets the repairing
        // flag; owners start it with only the device id.
        if (!pairDeviceResponse.isOwner) {
            intent.putExtra("com.taldalio.mikucare.repairing", true);
        }
        startActivity(intent);
    }

    private void startSetupSuccessActivity() {
        Intent intent = new Intent(this, SetupSuccessActivity.class);
        startActivity(intent);
    }

    /**
     * Switches to the connecting pane and shows the message; unlike showPairingErrorDialog,
     * dismissing it leaves the activity open.
     */
    private void showErrorDialog(String error) {
        this.connectingView.setVisibility(View.VISIBLE);
        this.scanningView.setVisibility(View.GONE);
        MikuDialogFragment dialog = new MikuDialogFragment().setMessage(error);
        dialog.show(getSupportFragmentManager(), "errorDialogFragment");
    }

    private void showPairingErrorDialog(String error) {
        this.connectingView.setVisibility(View.VISIBLE);
        this.scanningView.setVisibility(View.GONE);
        MikuDialogFragment dialog = new MikuDialogFragment().setMessage(error);
        addDisposable(
                dialog.dismissed().subscribe(aBoolean -> this.finish())
        );
        dialog.show(getSupportFragmentManager(), "pairingErrorDialogFragment");
    }

    private void startScan() {
        Timber.tag("pairing").d("start wifi scan");
        // Results come in later through WifiScanResultsAvailableBroadcastReceiver, which only
        // receives them while the activity is resumed.
        this.wifiManager.startScan();
    }

    private void connectToNetwork(NetworkCredentials credentials) {
        Timber.tag("pairing").d("connect to network: %s", credentials.ssid);
        // From Android Q on, networks are proposed as suggestions and the system decides when to
        // join. The status code from addNetworkSuggestions is only logged, and connectToWifi is
        // always told true. Before Q, a WifiConfiguration is added and joined directly. The
        // outcome of reconnect is passed on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Timber.d("android version q or higher connect");
            WifiNetworkSuggestion.Builder suggestionBuilder = new WifiNetworkSuggestion.Builder()
                    .setSsid(credentials.ssid);
            // A null or empty password leaves the suggestion without a WPA2 passphrase, so it
            // describes an open network.
            if (!TextUtils.isEmpty(credentials.password)) {
                suggestionBuilder.setWpa2Passphrase(credentials.password);
            }
            WifiNetworkSuggestion suggestion = suggestionBuilder.build();

            List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
            suggestions.add(suggestion);

            int success = this.wifiManager.addNetworkSuggestions(suggestions);
            Timber.d("success: %s", success);
            this.viewModel.connectToWifi(true);
        } else {
            Timber.d("old android connect");
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            // WifiConfiguration expects the SSID and passphrase wrapped in double quotes; for
            // example the SSID Home becomes "Home".
            wifiConfiguration.SSID = "\"" + credentials.ssid + "\"";
            wifiConfiguration.preSharedKey = "\"" + credentials.password + "\"";

            int netId = this.wifiManager.addNetwork(wifiConfiguration);
            // Disconnecting first and then enabling with attemptConnect=true makes the new netId
            // the network the device joins on reconnect.
            this.wifiManager.disconnect();
            this.wifiManager.enableNetwork(netId, true);
            boolean reconnect = this.wifiManager.reconnect();
            this.viewModel.connectToWifi(reconnect);
        }
    }

    class WifiScanResultsAvailableBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getScanResults returns the results of the latest completed scan, which the view
            // model turns into the list shown by foundWifiNetworks.
            List<ScanResult> results = wifiManager.getScanResults();
            Timber.d("received scan results");
            viewModel.setScanResults(results);
        }

    }

    class WifiConnectionChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiInfo info = wifiManager.getConnectionInfo();
            Timber.d("received wifi info state: %s ssid: %s", info.getSupplicantState(), info.getSSID());
            // Only a completed association is reported, with the SSID as WifiInfo gives it; every
            // other state is just logged.
            if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                String ssid = info.getSSID();
                viewModel.changeConnection(ssid);
            }
        }

    }

    /**
     * Decides from the active network whether the phone is connected but not on Wi-Fi. For
     * example, on mobile data connected is true and wifi is false, so a dialog asks the user to
     * join the device directly. On Wi-Fi, or with no active network, both checks fail together and
     * the list is requested again right away.
     */
    private void checkWifi() {
        boolean connected = false;
        boolean wifi = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                connected = true;
            }

            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                wifi = true;
            }
        }

        if (connected && !wifi) {
            MikuDialogFragment dialog = new MikuDialogFragment()
                .setMessage("Please make sure you are connected directly to the Miku. You may need to turn off Smart Network Detection in Settings.")
                .setNegativeButton("OK")
                .setPositiveButton("Go to settings");
            addDisposable(
                dialog.buttonClicked().observeOn(AndroidSchedulers.mainThread()).subscribe( positive -> {
                    // The positive button opens system Settings; the negative button and any
                    // dismissal both retry listing the networks.
                    if (positive) {
                        Intent i = new Intent(Settings.ACTION_SETTINGS );
                        startActivityForResult(i, 0);
                    } else {
                        this.viewModel.retryListWifiNetworks();
                    }
                })
            );
            addDisposable(
                dialog.dismissed().observeOn(AndroidSchedulers.mainThread()).subscribe( s -> this.viewModel.retryListWifiNetworks())
            );
            dialog.show(getSupportFragmentManager(), "networkDialogFragment");
        } else {
            this.viewModel.retryListWifiNetworks();
        }

    }

    /**
     * The device's own network is joined with no password, as an open network with no
     * passphrase on Q or later and no key management before Q.
     */
    private void reconnectToMiku(String ssid) {
        Timber.tag("pairing").d("reconnect to miku: %s", ssid);
        // On Q and later the suggestion for the device's own network is built from the SSID alone,
        // and connectToWifi is told true whatever addNetworkSuggestions returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Timber.d("android version q or higher connect");
            WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .build();

            List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
            suggestions.add(suggestion);

            int success = this.wifiManager.addNetworkSuggestions(suggestions);
            Timber.d("success: %s", success);
            this.viewModel.connectToWifi(true);
        } else {
            Timber.d("old android connect");
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = "\"" + ssid + "\"";
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            // As in connectToNetwork, the device's network is added, the current connection
            // dropped, the new netId enabled and joined, and the outcome of reconnect is passed
            // on.
            int netId = this.wifiManager.addNetwork(wifiConfiguration);
            this.wifiManager.disconnect();
            this.wifiManager.enableNetwork(netId, true);
            boolean reconnect = this.wifiManager.reconnect();
            this.viewModel.connectToWifi(reconnect);
        }
    }

    private void showDeviceAlreadyPaired(DeviceReset reset) {
        MikuDialogFragment dialog = new MikuDialogFragment()
            .setTitle(getString(R.string.wifi_setup_device_paired_title))
            .setMessage(getString(R.string.wifi_setup_device_paired_message))
            .setPositiveButton(getString(R.string.wifi_setup_device_paired_login))
            .setNegativeButton(getString(R.string.wifi_setup_device_paired_reset));
        addDisposable(
            dialog.buttonClicked().subscribe(positive -> {
                if (positive) {
                    this.viewModel.logout();
                } else {
                    this.viewModel.deleteDevice(reset);
                }
            })
        );
        dialog.show(getSupportFragmentManager(), "DeviceAlreadyPairedDialog");
    }

    private void startLandingActivity() {
        Intent intent = new Intent(this, LandingActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void startRepairingDeviceActivity(boolean pairNewDevice) {
        Intent intent = new Intent(this, RepairingDeviceActivity.class)
                .putExtra("com.taldalio.mikucare.pairing_new_device", pairNewDevice);
        startActivity(intent);
    }

    private void showWifiPrompt() {
        WifiSsidDialogFragment dialog = new WifiSsidDialogFragment();
        addDisposable(
                dialog.next().subscribe(ssid -> {
                    // A typed SSID is wrapped in a WifiNetwork with the fixed values shown and
                    // handed to the view model's wifiClicked, the same as picking a network.
                    WifiNetwork network = new WifiNetwork("on", 0, ssid, 0);
                    viewModel.wifiClicked(network);
                })
        );
        dialog.show(getSupportFragmentManager(), "WifiSsidDialog");
    }

}
