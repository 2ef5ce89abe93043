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
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.MikuGattAttributes;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.WifiCredentials;
import com.taldalio.mikucare.services.BluetoothLeService;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.ConnectingToWifiViewModel;
import com.taldalio.mikucare.viewmodels.data.DeviceReset;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import timber.log.Timber;

/**
 * Sends this app's certificate and the chosen Wi-Fi network to Miku over Bluetooth LE, follows
 * the device's state until it is online, reads back its IP address, fingerprint and rendezvous
 * certificate, and then pairs it with the account.
 */
public class ConnectingToWifiActivity extends MikuActivity {

    private static final int MTU = 517;

    /**
     * The device's rendezvous certificate, split in order over these parts.
     */
    private static final String[] RENDEZVOUS_CERT_PARTS = {
            MikuGattAttributes.RENDEZVOUS_CERT_PART_1, MikuGattAttributes.RENDEZVOUS_CERT_PART_2,
            MikuGattAttributes.RENDEZVOUS_CERT_PART_3, MikuGattAttributes.RENDEZVOUS_CERT_PART_4,
            MikuGattAttributes.RENDEZVOUS_CERT_PART_5, MikuGattAttributes.RENDEZVOUS_CERT_PART_6,
            MikuGattAttributes.RENDEZVOUS_CERT_PART_7
    };

    private ConnectingToWifiViewModel viewModel;
    private BluetoothLeService bluetoothLeService;
    private String deviceAddress;
    private String deviceId;
    private boolean pairingNewDevice;
    private boolean repairing;
    private boolean skipWifi;
    private WifiCredentials wifiCredentials;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<String> inputQueue = new ArrayDeque<>();
    private final StringBuilder certificate = new StringBuilder();
    private int certificatePart = 0;
    private boolean started = false;
    private boolean ipAddressRequested = false;
    /**
     * Set once everything is read over Bluetooth, after which a disconnect is expected.
     */
    private boolean bluetoothComplete = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            List<BluetoothGattService> services = bluetoothLeService.getSupportedGattServices();
            // The network screen may have left the connection open; otherwise connect again.
            if (services != null && !services.isEmpty()) {
                startSetup();
            } else if (!bluetoothLeService.initialize() || !bluetoothLeService.connect(deviceAddress)) {
                showErrorDialog("Sorry, we could not connect to Miku over Bluetooth.");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                if (!bluetoothLeService.requestMtu(MTU)) {
                    startSetup();
                }
            } else if (BluetoothLeService.ACTION_GATT_MTU_CHANGED.equals(action)) {
                startSetup();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                if (!bluetoothComplete) {
                    showErrorDialog("The Bluetooth connection to Miku was lost.");
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                dataAvailable(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting_to_wifi);

        Bundle extras = getIntent().getExtras();
        String ssid = null;
        String password = null;
        pairingNewDevice = true;
        if (extras != null) {
            deviceAddress = extras.getString("com.taldalio.mikucare.device_address");
            deviceId = extras.getString("com.taldalio.mikucare.intent_device");
            ssid = extras.getString("com.taldalio.mikucare.wifi_ssid");
            password = extras.getString("com.taldalio.mikucare.wifi_password");
            pairingNewDevice = extras.getBoolean("com.taldalio.mikucare.pairing_new_device", true);
            repairing = extras.getBoolean("com.taldalio.mikucare.repairing", false);
        }
        // A device paired again keeps its Wi-Fi network; only the certificates are exchanged.
        skipWifi = repairing;

        // A device this user already has is set up with the role they hold on it; a new device
        // makes them its primary user.
        boolean isPrimaryUser = true;
        for (Device device : application().repository().devices().blockingFirst()) {
            if (device.realmGet$deviceId() != null && device.realmGet$deviceId().equals(deviceId)) {
                isPrimaryUser = device.isPrimaryUser();
            }
        }

        this.viewModel = new ConnectingToWifiViewModel(application(), isPrimaryUser, skipWifi, deviceId);

        ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.setMax(100);

        addDisposable(this.viewModel.wifiCredentials().subscribe(credentials -> this.wifiCredentials = credentials));

        // Emitted straight from generateCertificate(), so the certificate is queued before the
        // credentials.
        addDisposable(
            this.viewModel.sendCertificate()
                    .subscribe(publicKey -> {
                        inputQueue.add(new Gson().toJson(Collections.singletonMap("cert", publicKey)));
                        writeNext();
                    })
        );

        addDisposable(
            this.viewModel.progress()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(progressBar::setProgress)
        );

        addDisposable(
            this.viewModel.fetchFingerprint()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(fetch -> read(MikuGattAttributes.FINGERPRINT))
        );

        addDisposable(
            this.viewModel.fetchCertificate()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(fetch -> {
                        certificate.setLength(0);
                        certificatePart = 0;
                        read(RENDEZVOUS_CERT_PARTS[0]);
                    })
        );

        addDisposable(
            this.viewModel.bluetoothComplete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(complete -> {
                        bluetoothComplete = true;
                        this.viewModel.pair();
                    })
        );

        addDisposable(
            this.viewModel.pairingSuccess()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::startConnectedToWifiActivity)
        );

        addDisposable(
            this.viewModel.deviceAlreadyPaired()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showDeviceAlreadyPaired)
        );

        addDisposable(
            this.viewModel.pairingError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showErrorDialog)
        );

        addDisposable(
            this.viewModel.signedOut()
                    .subscribe(signedOut -> startLandingActivity())
        );

        addDisposable(
            this.viewModel.repairDevice()
                    .subscribe(this::startRepairingDeviceActivity)
        );

        this.viewModel.saveNetwork(ssid, password);

        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_GATT_MTU_CHANGED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        ContextCompat.registerReceiver(this, gattUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        this.viewModel.onResume();
    }

    @Override
    protected void onPause() {
        this.viewModel.onPause();
        unregisterReceiver(gattUpdateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        unbindService(serviceConnection);
        this.viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * Runs once per connection: state changes are followed by notification, then the certificate
     * and, unless Wi-Fi is skipped, the network credentials are written to the input.
     */
    private void startSetup() {
        if (started) {
            return;
        }
        started = true;
        BluetoothGattCharacteristic state = SelectWifiNetworkActivity.characteristic(bluetoothLeService, MikuGattAttributes.STATE);
        if (state == null) {
            showErrorDialog("Sorry, this Miku cannot be set up over Bluetooth.");
            return;
        }
        bluetoothLeService.setCharacteristicNotification(state, true);
        this.viewModel.generateCertificate();
        if (!skipWifi && wifiCredentials != null) {
            inputQueue.add(new Gson().toJson(wifiCredentials));
        }
        writeNext();
    }

    /**
     * Only one GATT operation runs at a time, so a write the service cannot queue yet is tried
     * again shortly, until every input is sent.
     */
    private void writeNext() {
        if (inputQueue.isEmpty() || !started) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        BluetoothGattCharacteristic input = SelectWifiNetworkActivity.characteristic(bluetoothLeService, MikuGattAttributes.INPUT);
        if (input != null && bluetoothLeService.writeCharacteristic(input, inputQueue.peek())) {
            inputQueue.poll();
        }
        if (!inputQueue.isEmpty()) {
            handler.postDelayed(this::writeNext, 200);
        } else {
            // A device that is already online may not change state again, so its state is also
            // read once the last write has had time to finish.
            handler.postDelayed(() -> read(MikuGattAttributes.STATE), 500);
        }
    }

    private void dataAvailable(Intent intent) {
        String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
        String data = intent.getStringExtra(BluetoothLeService.EXTRA_STRING_DATA);
        if (MikuGattAttributes.STATE.equals(uuid)) {
            int state = intent.getIntExtra(BluetoothLeService.EXTRA_INT_DATA, MikuGattAttributes.STATE_INIT);
            Timber.tag("pairing").d("device state: %s", state);
            if (state == MikuGattAttributes.STATE_ERROR) {
                read(MikuGattAttributes.ERROR_CODE);
            } else {
                this.viewModel.progress(state * 100 / MikuGattAttributes.STATE_SUCCESS);
                if (state == MikuGattAttributes.STATE_SUCCESS && !ipAddressRequested) {
                    ipAddressRequested = true;
                    read(MikuGattAttributes.IP_ADDRESS);
                }
            }
        } else if (MikuGattAttributes.ERROR_CODE.equals(uuid)) {
            showErrorDialog(errorMessage(data));
        } else if (MikuGattAttributes.IP_ADDRESS.equals(uuid)) {
            this.viewModel.mikuIpAddress(data);
        } else if (MikuGattAttributes.FINGERPRINT.equals(uuid)) {
            this.viewModel.mikuFingerprint(data);
        } else if (certificatePart < RENDEZVOUS_CERT_PARTS.length && RENDEZVOUS_CERT_PARTS[certificatePart].equals(uuid)) {
            if (data != null) {
                certificate.append(data);
            }
            certificatePart++;
            if (certificatePart < RENDEZVOUS_CERT_PARTS.length) {
                read(RENDEZVOUS_CERT_PARTS[certificatePart]);
            } else {
                this.viewModel.mikuCertificate(certificate.toString());
            }
        }
    }

    private String errorMessage(String errorCode) {
        Timber.tag("pairing").d("device error: %s", errorCode);
        if (MikuGattAttributes.ERROR_CODE_BAD_PASSWORD.equals(errorCode) || MikuGattAttributes.ERROR_CODE_BAD_PSK.equals(errorCode)) {
            return "Miku could not join the network. Please make sure you enter a correct password.";
        } else if (MikuGattAttributes.ERROR_CODE_UNSUPPORTED_NETWORK.equals(errorCode)) {
            return "Miku cannot use this network. Please choose another one.";
        }
        return "Sorry, Miku could not connect to Wi-Fi (" + errorCode + ").";
    }

    private void read(String uuid) {
        BluetoothGattCharacteristic characteristic = SelectWifiNetworkActivity.characteristic(bluetoothLeService, uuid);
        if (characteristic != null) {
            bluetoothLeService.readCharacteristic(characteristic);
        } else {
            showErrorDialog("Sorry, this Miku cannot be set up over Bluetooth.");
        }
    }

    private void startConnectedToWifiActivity(ConnectingToWifiViewModel.PairingSuccess pairing) {
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnect();
        }
        Intent intent = new Intent(this, ConnectedToWifiActivity.class);
        intent.putExtra("com.taldalio.mikucare.intent_device", pairing.deviceId);
        intent.putExtra("com.taldalio.mikucare.pairing_new_device", pairingNewDevice);
        // Joining a device owned by someone else skips the baby's details, as a repair does.
        intent.putExtra("com.taldalio.mikucare.repairing", repairing || !pairing.isNewDevice);
        startActivity(intent);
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

    /**
     * Closing the dialog ends the screen, so the network can be chosen again.
     */
    private void showErrorDialog(String error) {
        MikuDialogFragment dialog = new MikuDialogFragment().setMessage(error);
        addDisposable(dialog.dismissed().subscribe(dismissed -> finish()));
        dialog.show(getSupportFragmentManager(), "errorDialogFragment");
    }

    private void startLandingActivity() {
        Intent intent = new Intent(this, LandingActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void startRepairingDeviceActivity(boolean pairNewDevice) {
        Intent intent = new Intent(this, RepairingDeviceActivity.class)
                .putExtra("com.taldalio.mikucare.pairing_new_device", pairNewDevice)
                .putExtra("com.taldalio.mikucare.bluetooth", true)
                .putExtra("com.taldalio.mikucare.intent_device", deviceId);
        startActivity(intent);
    }
}
