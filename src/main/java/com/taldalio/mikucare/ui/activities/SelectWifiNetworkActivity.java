/*
 * Binds BluetoothLeService, connects to the address given in the intent, and runs a chain of GATT
 * reads driven by broadcasts. After service discovery it asks for a larger MTU, then reads the
 * scan counter once a second until it is non-zero, then reads the five AP-list parts in order,
 * joins them and parses the result as a JSON list of WifiNetwork. Choosing a network, or typing a
 * hidden one, goes through the view model to a password prompt and then to
 * ConnectingToWifiActivity. Any failure to connect, read or parse shows a dialog that ends the
 * screen.
 */
package com.taldalio.mikucare.ui.activities;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Crypto;
import com.taldalio.mikucare.libs.MikuGattAttributes;
import com.taldalio.mikucare.models.WifiNetwork;
import com.taldalio.mikucare.services.BluetoothLeService;
import com.taldalio.mikucare.ui.adapters.WifiNetworksAdapter;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.ui.dialogs.WifiPasswordDialogFragment;
import com.taldalio.mikucare.ui.dialogs.WifiSsidDialogFragment;
import com.taldalio.mikucare.viewmodels.SelectWifiNetworkViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * Connects to the chosen Miku over Bluetooth LE, reads the Wi-Fi networks it can see and lets the
 * user pick one; the password is asked here and the connecting screen sends it.
 */
public class SelectWifiNetworkActivity extends MikuActivity {

    /**
     * The largest MTU Android asks for, so long values need fewer round trips.
     */
    private static final int MTU = 517;

    /**
     * The device lists the networks it sees as one JSON array, split in order over these parts.
     */
    private static final String[] AP_LIST_PARTS = {
            MikuGattAttributes.AP_LIST_PART_1, MikuGattAttributes.AP_LIST_PART_2, MikuGattAttributes.AP_LIST_PART_3,
            MikuGattAttributes.AP_LIST_PART_4, MikuGattAttributes.AP_LIST_PART_5
    };

    private SelectWifiNetworkViewModel viewModel;
    private WifiNetworksAdapter adapter;
    /**
     * This is set once the service binds, and is null before that and after the service
     * disconnects. characteristic() treats null as a service with no characteristics.
     */
    private BluetoothLeService bluetoothLeService;
    private String deviceAddress;
    /**
     * Main-thread handler for the one-second counter reads; it is cleared in onPause, so no poll
     * runs while another screen is in front.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the AP-list parts between reads; it is emptied whenever a non-zero counter starts a
     * new round.
     */
    private final StringBuilder apList = new StringBuilder();
    /**
     * Index into AP_LIST_PARTS of the part expected next. When it reaches the array length the
     * list is complete, and further part replies are ignored.
     */
    private int apListPart = 0;

    private View scanningView;
    private View networksView;

    /**
     * Once the service binds, it is initialised and asked to connect; if either step fails, an
     * error dialog follows. Everything after this waits for broadcasts.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothLeService.initialize() || !bluetoothLeService.connect(deviceAddress)) {
                showErrorDialog("Sorry, we could not connect to Miku over Bluetooth.");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };

    /**
     * Registered only between onResume and onPause, so GATT events reach this screen only while it
     * is in front.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Without an MTU callback coming, the list is read at once.
                if (!bluetoothLeService.requestMtu(MTU)) {
                    readScannerCounter();
                }
            } else if (BluetoothLeService.ACTION_GATT_MTU_CHANGED.equals(action)) {
                // MTU negotiation has finished; this code does not check the result, so polling
                // starts either way.
                readScannerCounter();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                showErrorDialog("The Bluetooth connection to Miku was lost.");
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                dataAvailable(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wifi_network);

        this.deviceAddress = getIntent().getStringExtra("com.taldalio.mikucare.device_address");
        this.viewModel = new SelectWifiNetworkViewModel(this.application());

        this.scanningView = findViewById(R.id.view_scanning);
        this.networksView = findViewById(R.id.view_connecting);
        // Only the scanning view shows until the list is parsed; onResume also relies on its
        // visibility to tell that the reads are not done yet.
        this.networksView.setVisibility(View.GONE);

        this.adapter = new WifiNetworksAdapter(this.viewModel);
        RecyclerView recyclerView = findViewById(R.id.recycler_networks);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.adapter);

        // The view model decides which network needs a password and sends it here on the main
        // thread, because the dialog is shown from this activity.
        addDisposable(
            this.viewModel.promptPassword()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showPasswordDialog)
        );

        View otherNetworkView = findViewById(R.id.view_header);
        // The header opens a dialog for a network that is not in the list.
        addDisposable(RxView.clicks(otherNetworkView).subscribe(unit -> showWifiPrompt()));

        // BIND_AUTO_CREATE creates the service if needed; the flow continues in serviceConnection.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * GATT events are followed only while this screen is in front, so it does not read while the
     * connecting screen uses the same connection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_GATT_MTU_CHANGED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        // The receiver is not exported, so only this app's broadcasts reach it.
        ContextCompat.registerReceiver(this, gattUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // onPause removed any pending poll, so resuming while still scanning restarts it. The
        // characteristic check skips this before services are discovered, because discovery starts
        // the reads itself.
        if (scanningView.getVisibility() == View.VISIBLE
                && characteristic(bluetoothLeService, MikuGattAttributes.WIFI_SCANNER_COUNTER) != null) {
            readScannerCounter();
        }
    }

    @Override
    protected void onPause() {
        // A pending counter read is dropped before the receiver goes, so no read is sent while the
        // screen is paused.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(gattUpdateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the bindService call in onCreate.
        unbindService(serviceConnection);
        this.viewModel.onDestroy();
        super.onDestroy();
    }

    private void readScannerCounter() {
        read(MikuGattAttributes.WIFI_SCANNER_COUNTER);
    }

    /**
     * Routes each read reply by characteristic UUID. A counter of 0 schedules another read; any
     * other count starts a fresh AP-list round at part 0. A part reply counts only if its UUID
     * matches the part expected next, and a null part counts as empty. After parts 0 to 4 the
     * index is 5, equal to the array length, so the joined string is parsed.
     */
    private void dataAvailable(Intent intent) {
        String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
        if (MikuGattAttributes.WIFI_SCANNER_COUNTER.equals(uuid)) {
            // If the int extra is missing it defaults to 0, which is treated as no finished scan.
            int scans = intent.getIntExtra(BluetoothLeService.EXTRA_INT_DATA, 0);
            if (scans == 0) {
                // The device has not finished a scan yet; ask again shortly.
                handler.postDelayed(this::readScannerCounter, 1000);
            } else {
                apList.setLength(0);
                apListPart = 0;
                read(AP_LIST_PARTS[0]);
            }
        } else if (apListPart < AP_LIST_PARTS.length && AP_LIST_PARTS[apListPart].equals(uuid)) {
            String part = intent.getStringExtra(BluetoothLeService.EXTRA_STRING_DATA);
            if (part != null) {
                apList.append(part);
            }
            apListPart++;
            if (apListPart < AP_LIST_PARTS.length) {
                read(AP_LIST_PARTS[apListPart]);
            } else {
                foundWifiNetworks(apList.toString());
            }
        }
    }

    private void foundWifiNetworks(String json) {
        Timber.tag("pairing").d("wifi networks: %s", json);
        try {
            List<WifiNetwork> networks = new Gson().fromJson(json, new TypeToken<List<WifiNetwork>>() {}.getType());
            // Views switch only after parsing succeeds, so a parse failure leaves the scanning
            // view up behind the error dialog.
            this.scanningView.setVisibility(View.GONE);
            this.networksView.setVisibility(View.VISIBLE);
            this.adapter.takeData(networks);
        } catch (JsonParseException e) {
            Timber.e("could not read wifi networks: %s", e.getLocalizedMessage());
            showErrorDialog("Sorry, we could not read the Wi-Fi networks Miku found.");
        }
    }

    /**
     * Reads go one at a time; the reply arrives as an ACTION_DATA_AVAILABLE broadcast.
     */
    private void read(String uuid) {
        // A missing characteristic means the device lacks the expected service; the error dialog
        // then closes this screen.
        BluetoothGattCharacteristic characteristic = characteristic(bluetoothLeService, uuid);
        if (characteristic != null) {
            bluetoothLeService.readCharacteristic(characteristic);
        } else {
            showErrorDialog("Sorry, this Miku cannot be set up over Bluetooth.");
        }
    }

    /** The characteristic of the device's services with this UUID, or null (also while unbound). */
    static BluetoothGattCharacteristic characteristic(BluetoothLeService bluetoothLeService, String uuid) {
        List<BluetoothGattService> services = bluetoothLeService != null ? bluetoothLeService.getSupportedGattServices() : null;
        if (services != null) {
            for (BluetoothGattService service : services) {
                // Services are searched in the order returned and the first match wins.
                // UUID.fromString throws IllegalArgumentException if the uuid string is malformed.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
                if (characteristic != null) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    /**
     * Open networks skip the password prompt and go on with an empty password.
     */
    private void showPasswordDialog(WifiNetwork network) {
        if (network.isSecurityEnabled()) {
            // The title shows the cleaned SSID, but the raw ssid is what gets passed on.
            WifiPasswordDialogFragment dialog = new WifiPasswordDialogFragment().setTitle(Crypto.cleanUtf8(network.ssid));
            addDisposable(
                    dialog.connect().subscribe(password -> startConnectingToWifiActivity(network.ssid, password))
            );
            dialog.show(getSupportFragmentManager(), "WifiPasswordDialog");
        } else {
            startConnectingToWifiActivity(network.ssid, "");
        }
    }

    private void showWifiPrompt() {
        WifiSsidDialogFragment dialog = new WifiSsidDialogFragment();
        addDisposable(
                dialog.next().subscribe(ssid -> this.viewModel.wifiClicked(new WifiNetwork("on", 0, ssid, 0)))
        );
        dialog.show(getSupportFragmentManager(), "WifiSsidDialog");
    }

    private void startConnectingToWifiActivity(String ssid, String password) {
        Intent intent = new Intent(this, ConnectingToWifiActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Every extra this screen received, including the device address, is copied forward
            // before the SSID and password are added.
            intent.putExtras(extras);
        }
        intent.putExtra("com.taldalio.mikucare.wifi_ssid", ssid);
        intent.putExtra("com.taldalio.mikucare.wifi_password", password);
        // This screen stays on the stack, and onPause stops its GATT handling while the connecting
        // screen uses the connection.
        startActivity(intent);
    }

    /**
     * Closing the dialog ends the screen, back to the device scan.
     */
    private void showErrorDialog(String error) {
        MikuDialogFragment dialog = new MikuDialogFragment().setMessage(error);
        addDisposable(dialog.dismissed().subscribe(dismissed -> finish()));
        dialog.show(getSupportFragmentManager(), "errorDialogFragment");
    }
}
