package com.taldalio.mikucare.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldalio.mikucare.libs.MikuGattAttributes;
import com.taldalio.mikucare.stubs.server.StandInCloud;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The stand-in camera's Bluetooth LE side, played on Robolectric's Bluetooth shadows (so a test
 * helper, not part of stubs/): it advertises under the camera's name and serves the Wi-Fi scanner,
 * configurator and certificate services of MikuGattAttributes with the camera of the stand-in
 * cloud's data (its networks, address and rendezvous certificate). It takes the app's input as
 * the camera does: the app's certificate is kept; Wi-Fi credentials make it join the network,
 * announce the pair code to the cloud and report success.
 */
public final class BleCamera {
    /**
     * The address under which getRemoteDevice registers the camera; it is also the one reported by
     * notifyConnection.
     */
    public static final String ADDRESS = "C0:A8:01:17:00:01";
    /**
     * Served as the value of the configurator's FINGERPRINT characteristic.
     */
    public static final String FINGERPRINT = "5E:11:C0:A8:01:17";

    /** What the app wrote to the camera's input: its certificate, and the Wi-Fi credentials. */
    public String appCertificate;
    /**
     * Stays null until the app writes a JSON object without a cert key; the whole object is then
     * kept.
     */
    public JsonObject credentials;

    private final StandInCloud cloud;
    private final JsonObject camera;
    /**
     * Input is handled by posting to this handler, so the camera answers after the app's write
     * callback has returned.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Filled by service() during construction, then made discoverable on each connection.
     */
    private final List<BluetoothGattService> services = new ArrayList<>();
    /**
     * Kept so that input can set it to success and notify the change.
     */
    private final BluetoothGattCharacteristic state;

    /**
     * The camera switched on near the phone (whose Bluetooth is on), advertising; an online camera
     * is already on the home network (set up before), a new one waits for its network.
     */
    public static BleCamera nearby(Application app, StandInCloud cloud, boolean online) throws IOException {
        // The constructor reads the data file by a relative path, so this throws IOException when
        // the working directory is not the project root.
        BleCamera camera = new BleCamera(cloud, online);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is switched on, so the app's check that the adapter is enabled passes.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(camera.camera.get("name").getAsString());
        // Every connectGatt to this device goes through connected, which installs the camera's
        // services.
        shadowOf(device).setGattConnectionInterceptor(camera::connected);
        // A single scan result with RSSI -50, no scan record and timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return camera;
    }

    private BleCamera(StandInCloud cloud, boolean online) throws IOException {
        this.cloud = cloud;
        try (Reader data = Files.newBufferedReader(Paths.get("stubs/com/taldalio/mikucare/stubs/server/cloud-data.json"))) {
            camera = JsonParser.parseReader(data).getAsJsonObject().getAsJsonObject("camera");
        }
        BluetoothGattService scanner = service(MikuGattAttributes.WIFI_SCANNER_SERVICE);
        // The counter reads 1, stored as one unsigned byte at offset 0.
        read(scanner, MikuGattAttributes.WIFI_SCANNER_COUNTER).setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // The networks array is served as its JSON text, cut across five parts.
        split(scanner, camera.get("networks").toString(), MikuGattAttributes.AP_LIST_PART_1, MikuGattAttributes.AP_LIST_PART_2,
                MikuGattAttributes.AP_LIST_PART_3, MikuGattAttributes.AP_LIST_PART_4, MikuGattAttributes.AP_LIST_PART_5);

        BluetoothGattService configurator = service(MikuGattAttributes.WIFI_CONFIGURATOR_SERVICE);
        state = read(configurator, MikuGattAttributes.STATE);
        // An online camera reports success from the start, while a new one reports idle until
        // credentials arrive.
        state.setValue(online ? MikuGattAttributes.STATE_SUCCESS : MikuGattAttributes.STATE_IDLE, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn notifications on.
        state.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        // INPUT is write-only, unlike the characteristics made by read(), and both the certificate
        // and the credentials JSON arrive through it.
        configurator.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(MikuGattAttributes.INPUT),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        read(configurator, MikuGattAttributes.IP_ADDRESS).setValue(camera.get("ipLocal").getAsString());
        read(configurator, MikuGattAttributes.FINGERPRINT).setValue(FINGERPRINT);

        // The rendezvous certificate string is spread over seven parts in the same way.
        split(service(MikuGattAttributes.WIFI_CERT_SERVICE), camera.get("rendCert").getAsString(),
                MikuGattAttributes.RENDEZVOUS_CERT_PART_1, MikuGattAttributes.RENDEZVOUS_CERT_PART_2,
                MikuGattAttributes.RENDEZVOUS_CERT_PART_3, MikuGattAttributes.RENDEZVOUS_CERT_PART_4,
                MikuGattAttributes.RENDEZVOUS_CERT_PART_5, MikuGattAttributes.RENDEZVOUS_CERT_PART_6,
                MikuGattAttributes.RENDEZVOUS_CERT_PART_7);
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    /**
     * Every characteristic made here can be read and notified, and this is also where it gets
     * attached to its service.
     */
    private static BluetoothGattCharacteristic read(BluetoothGattService service, String uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** A long value, cut in order over the parts. */
    private static void split(BluetoothGattService service, String value, String... parts) {
        // Ceiling division, so the parts cover the whole value: 23 characters over 5 parts gives a
        // size of 5 and the ranges 0-5, 5-10, 10-15, 15-20 and 20-23.
        int size = (value.length() + parts.length - 1) / parts.length;
        for (int i = 0; i < parts.length; i++) {
            // Both ends are clamped, so a value shorter than the number of parts leaves the last
            // parts empty instead of throwing: 3 characters over 5 parts gives a size of 1, and
            // parts 4 and 5 are empty.
            read(service, parts[i]).setValue(value.substring(Math.min(i * size, value.length()), Math.min((i + 1) * size, value.length())));
        }
    }

    /** The phone connects: its callback also reaches the camera, which accepts the connection. */
    private void connected(BluetoothGatt gatt) {
        // The app's own callback is taken from the shadow and wrapped, so each forwarded event
        // still reaches it.
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                // The written text is read from offset 0 before posting, so input sees the value
                // as it was at the time of the write.
                String input = c.getStringValue(0);
                // Posted, so the camera reacts only after the app's write callback has returned.
                main.post(() -> input(g, input));
            }
        });
        // The services become discoverable only now, when the connection is made.
        services.forEach(shadow::addDiscoverableService);
        // Posted, so the connection is reported after connectGatt has returned to the app.
        main.post(() -> shadow.notifyConnection(ADDRESS));
    }

    private void input(BluetoothGatt gatt, String text) {
        // The input must be a JSON object, otherwise parsing throws on the main looper.
        JsonObject input = JsonParser.parseString(text).getAsJsonObject();
        // A certificate write only records the certificate and leaves the state and the cloud
        // untouched.
        if (input.has("cert")) {
            appCertificate = input.get("cert").getAsString();
            return;
        }
        credentials = input;
        // The paircode and ssid keys are required, and the cloud is told before success is
        // notified, so the pairing is already there when the app sees success.
        cloud.pairingToken(input.get("paircode").getAsString(), input.get("ssid").getAsString());
        state.setValue(MikuGattAttributes.STATE_SUCCESS, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // The notification is delivered through the callback the shadow holds now, which is the
        // wrapper, and the wrapper passes it on to the app.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, state);
    }
}
