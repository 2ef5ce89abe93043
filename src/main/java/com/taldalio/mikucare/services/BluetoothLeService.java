/*
 * Wraps one GATT connection for bound clients. initialize obtains the adapter, connect opens the
 * link, and the callback turns connection, discovery, MTU and characteristic events into broadcast
 * intents. Characteristic values are decoded per UUID into a string or int extra, and EXTRA_UUID
 * is set on them, so receivers filter on ACTION_DATA_AVAILABLE and switch on that UUID. The single
 * bluetoothGatt field is shared by every request method; each returns early or false while it is
 * null, and close, run on disconnect and on unbind, releases and clears it.
 */
package com.taldalio.mikucare.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.taldalio.mikucare.libs.MikuGattAttributes;

import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service
{

    /**
     * Intent actions this service broadcasts; receivers must register for these exact strings.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.taldalio.mikucare.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.taldalio.mikucare.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_CONNECTING =
            "com.taldalio.mikucare.ble.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.taldalio.mikucare.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "com.taldalio.mikucare.ble.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_MTU_CHANGED =
            "com.taldalio.mikucare.ble.ACTION_GATT_MTU_CHANGED";

    /**
     * String payload of ACTION_DATA_AVAILABLE, set for text characteristics and for the hex
     * fallback.
     */
    public final static String EXTRA_STRING_DATA =
            "com.taldalio.mikucare.ble.EXTRA_STRING_DATA";

    /**
     * Int payload of ACTION_DATA_AVAILABLE, set for the counter and state characteristics, each
     * read as one unsigned byte.
     */
    public final static String EXTRA_INT_DATA =
            "com.taldalio.mikucare.ble.EXTRA_INT_DATA";
    /**
     * Set on every ACTION_DATA_AVAILABLE intent to the characteristic UUID in lowercase string
     * form.
     */
    public final static String EXTRA_UUID =
            "com.taldalio.mikucare.ble.CHARACTERISTIC_UUID";

    /**
     * UUIDs matched in broadcastUpdate to pick a decoding; any UUID not matched there falls
     * through to the text-plus-hex form.
     */
    public final static UUID UUID_WIFI_SCANNER_COUNTER =
            UUID.fromString("969bf6af-2dcb-4265-a964-2a1268da8b60");

    /**
     * Five separate characteristics handled by one branch; each value arrives in its own
     * broadcast.
     */
    public final static UUID UUID_AP_LIST_PART_1 =
            UUID.fromString("969bf6af-2dcb-4265-a964-2a1268da8b61");
    public final static UUID UUID_AP_LIST_PART_2 =
            UUID.fromString("969bf6af-2dcb-4265-a964-2a1268da8b62");
    public final static UUID UUID_AP_LIST_PART_3 =
            UUID.fromString("969bf6af-2dcb-4265-a964-2a1268da8b63");
    public final static UUID UUID_AP_LIST_PART_4 =
            UUID.fromString("969bf6af-2dcb-4265-a964-2a1268da8b64");
    public final static UUID UUID_AP_LIST_PART_5 =
            UUID.fromString("969bf6af-2dcb-4265-a964-2a1268da8b65");

    public final static UUID UUID_STATE =
            UUID.fromString("56cac538-78c1-4016-8479-bb2f29df2bc8");
    public final static UUID UUID_ERROR_CODE =
            UUID.fromString("56cac538-78c1-4016-8479-bb2f29df2bc9");
    public final static UUID UUID_INPUT =
            UUID.fromString("ef38a441-9f88-42d0-86ba-994335c13fd0");
    public final static UUID UUID_IP_ADDRESS =
            UUID.fromString("ef38a441-9f88-42d0-86ba-994335c13fd1");
    public final static UUID UUID_FINGERPRINT =
            UUID.fromString("ef38a441-9f88-42d0-86ba-994335c13fd2");

    /**
     * Seven separate characteristics; each part arrives in its own broadcast as the whole decoded
     * string, without null trimming.
     */
    public final static UUID UUID_RENDEZVOUS_CERT_PART_1 =
            UUID.fromString("b75449bd-81c7-42d8-b2da-85b380b26150");
    public final static UUID UUID_RENDEZVOUS_CERT_PART_2 =
            UUID.fromString("b75449bd-81c7-42d8-b2da-85b380b26151");
    public final static UUID UUID_RENDEZVOUS_CERT_PART_3 =
            UUID.fromString("b75449bd-81c7-42d8-b2da-85b380b26152");
    public final static UUID UUID_RENDEZVOUS_CERT_PART_4 =
            UUID.fromString("b75449bd-81c7-42d8-b2da-85b380b26153");
    public final static UUID UUID_RENDEZVOUS_CERT_PART_5 =
            UUID.fromString("b75449bd-81c7-42d8-b2da-85b380b26154");
    public final static UUID UUID_RENDEZVOUS_CERT_PART_6 =
            UUID.fromString("b75449bd-81c7-42d8-b2da-85b380b26155");
    public final static UUID UUID_RENDEZVOUS_CERT_PART_7 =
            UUID.fromString("b75449bd-81c7-42d8-b2da-85b380b26156");

    /**
     * broadcastUpdate has no branch for these four, so their string extra carries the raw text, a
     * newline and the bytes in hex.
     */
    public final static UUID UUID_MANUFACTURER_NAME =
            UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    public final static UUID UUID_MODEL_NUMBER =
            UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    public final static UUID UUID_SERIAL_NUMBER =
            UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    public final static UUID UUID_FIRMWARE_REVISION =
            UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * Values of connectionState, set by connect and by onConnectionStateChange.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Address given to the last connect that reached connectGatt.
     */
    private String bluetoothDeviceAddress;
    private int connectionState = STATE_DISCONNECTED;

    /**
     * One binder serves every client, and getService returns this same instance, so clients call
     * its methods directly in-process.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Release the GATT resources when clients unbind.
        close();
        // Service's default onUnbind returns false, so onRebind is not requested.
        return super.onUnbind(intent);
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {

            // status is only logged. The branches follow newState alone, so a failed attempt
            // reported as STATE_DISCONNECTED takes the disconnect path.
            Timber.d("onConnectionStateChange: %s",status);
            if (newState== BluetoothProfile.STATE_CONNECTED)
            {
                // ACTION_GATT_CONNECTED is sent before discovery starts.
                // ACTION_GATT_SERVICES_DISCOVERED follows later, and only if discovery succeeds.
                connectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Timber.i("Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Timber.i("Attempting to start service discovery: %s", bluetoothGatt.discoverServices());
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                connectionState = STATE_DISCONNECTED;
                Timber.i("Disconnected from GATT server.");

                // close runs before the broadcast, so bluetoothGatt is already null when receivers
                // see the disconnect. Every request method then returns early until connect opens
                // a new GATT.
                close();

                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
            else
            {
                // Any other state, connecting or disconnecting, is reported as connecting.
                Timber.i("Connecting to GATT server...");
                connectionState = STATE_CONNECTING;
                broadcastUpdate(ACTION_GATT_CONNECTING);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // On failure only a warning is logged and nothing is broadcast, so receivers waiting
            // for discovery hear nothing.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
            else
            {
                Timber.w("onServicesDiscovered received: %s", status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Timber.d("onCharacteristicRead: %s",status);
            // A failed read is logged only and produces no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(characteristic);
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Timber.d("onCharacteristicChanged");

            // Notifications carry no status, so every change is broadcast and decoded the same way
            // as a read.
            broadcastUpdate(characteristic);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            Timber.d("onMtuChanged: " + mtu + " status: " + status);
            // Only a successful change is broadcast, and the intent carries no MTU value; the new
            // size appears only in the log.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Timber.d("successfully changed MTU to %s", mtu);
                broadcastUpdate(ACTION_GATT_MTU_CHANGED);
            }
        }
    };

    /**
     * Sends a bare intent with no extras, used for connection, discovery and MTU events.
     */
    private void broadcastUpdate(final String action)
    {
        Timber.d("broadcast update: %s", action);
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Builds one ACTION_DATA_AVAILABLE intent per value. The first matching UUID branch fills the
     * extra, and the intent is sent even if no extra was added.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic)
    {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        UUID charUuid = characteristic.getUuid();
        intent.putExtra(EXTRA_UUID, charUuid.toString());
        // The lookup only names the UUID for the log; the second argument is its fallback text.
        Timber.d("broadcast update: %s", MikuGattAttributes.lookup(charUuid.toString(), "Unknown characteristic"));

        if (UUID_AP_LIST_PART_1.equals(charUuid) || UUID_AP_LIST_PART_2.equals(charUuid) || UUID_AP_LIST_PART_3.equals(charUuid)
                || UUID_AP_LIST_PART_4.equals(charUuid) || UUID_AP_LIST_PART_5.equals(charUuid))
        {
            // Cut the value off at the first null terminator.
            String data = characteristic.getStringValue(0);
            // Example: a value of "NetA" followed by zero bytes decodes with trailing null
            // characters. indexOf gives 4, so substring(0, 4) sends "NetA"; with no null
            // character, -1 keeps the whole string.
            int indexOfTerminator = data.indexOf((char) 0);
            Timber.d("null terminator index: %s", indexOfTerminator);
            String truncatedString = indexOfTerminator >= 0 ? data.substring(0, indexOfTerminator) : data;
            intent.putExtra(EXTRA_STRING_DATA, truncatedString);
        }
        else if (UUID_WIFI_SCANNER_COUNTER.equals(charUuid))
        {
            // Reads one unsigned byte at offset 0, giving 0 to 255; any later bytes are ignored.
            int counterValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Timber.d("wifi scanner counter=%s", counterValue);
            intent.putExtra(EXTRA_INT_DATA, counterValue);
        }
        else if (UUID_STATE.equals(charUuid))
        {
            // Decoded the same way as the counter; the code is forwarded as a number without
            // interpretation.
            int stateCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Timber.d("state=%s", stateCode);
            intent.putExtra(EXTRA_INT_DATA, stateCode);
        }
        else if (UUID_ERROR_CODE.equals(charUuid))
        {
            // Error code, IP address and fingerprint are each sent as the whole decoded value,
            // with no null trimming, unlike the list parts.
            String errorCode = characteristic.getStringValue(0);
            Timber.d("errorCode=%s", errorCode);
            intent.putExtra(EXTRA_STRING_DATA, errorCode);
        }
        else if (UUID_IP_ADDRESS.equals(charUuid))
        {
            String ipAddress = characteristic.getStringValue(0);
            Timber.d("ipAddress=%s", ipAddress);
            intent.putExtra(EXTRA_STRING_DATA, ipAddress);
        }
        else if (UUID_FINGERPRINT.equals(charUuid))
        {
            String fingerprint = characteristic.getStringValue(0);
            Timber.d("fingerprint=%s", fingerprint);
            intent.putExtra(EXTRA_STRING_DATA, fingerprint);
        }
        else if (UUID_RENDEZVOUS_CERT_PART_1.equals(charUuid))
        {
            // The certificate parts differ only by UUID, so receivers tell them apart by
            // EXTRA_UUID alone.
            String certPart1 = characteristic.getStringValue(0);
            Timber.d("certPart1=%s", certPart1);
            intent.putExtra(EXTRA_STRING_DATA, certPart1);
        }
        else if (UUID_RENDEZVOUS_CERT_PART_2.equals(charUuid))
        {
            String certPart2 = characteristic.getStringValue(0);
            Timber.d("certPart2=%s", certPart2);
            intent.putExtra(EXTRA_STRING_DATA, certPart2);
        }
        else if (UUID_RENDEZVOUS_CERT_PART_3.equals(charUuid))
        {
            String certPart3 = characteristic.getStringValue(0);
            Timber.d("certPart3=%s", certPart3);
            intent.putExtra(EXTRA_STRING_DATA, certPart3);
        }
        else if (UUID_RENDEZVOUS_CERT_PART_4.equals(charUuid))
        {
            String certPart4 = characteristic.getStringValue(0);
            Timber.d("certPart4=%s", certPart4);
            intent.putExtra(EXTRA_STRING_DATA, certPart4);
        }
        else if (UUID_RENDEZVOUS_CERT_PART_5.equals(charUuid))
        {
            String certPart5 = characteristic.getStringValue(0);
            Timber.d("certPart5=%s", certPart5);
            intent.putExtra(EXTRA_STRING_DATA, certPart5);
        }
        else if (UUID_RENDEZVOUS_CERT_PART_6.equals(charUuid))
        {
            String certPart6 = characteristic.getStringValue(0);
            Timber.d("certPart6=%s", certPart6);
            intent.putExtra(EXTRA_STRING_DATA, certPart6);
        }
        else if (UUID_RENDEZVOUS_CERT_PART_7.equals(charUuid))
        {
            String certPart7 = characteristic.getStringValue(0);
            Timber.d("certPart7=%s", certPart7);
            intent.putExtra(EXTRA_STRING_DATA, certPart7);
        }
        else
        {
                // Any other characteristic: raw text followed by the bytes in HEX.
                final byte[] data = characteristic.getValue();
                // A null or empty value leaves EXTRA_STRING_DATA unset, so the intent goes out
                // with only the UUID.
                if (data != null && data.length > 0) {
                    // The capacity is only a starting size, since each byte appends three
                    // characters. For example, bytes 0x41 and -1 give "41 FF ", because a negative
                    // Byte is formatted as its unsigned value.
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    // new String(data) uses the platform default charset, which on Android is
                    // UTF-8.
                    intent.putExtra(EXTRA_STRING_DATA, new String(data) + "\n" + stringBuilder.toString());
                }
        }
        // Reached from every branch, so each successful read or notification yields exactly one
        // broadcast.
        sendBroadcast(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize()
    {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is fetched once and cached, while the adapter is fetched again on each
            // call.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Timber.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        // getAdapter returns null on a device without Bluetooth support, so every later call is
        // refused.
        if (bluetoothAdapter == null) {
            Timber.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address)
    {
        // initialize must have succeeded first; otherwise bluetoothAdapter is null and this
        // returns false.
        if (bluetoothAdapter == null || address == null)
        {
            Timber.w("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null)
        {
            Timber.w("Device not found.  Unable to connect.");
            return false;
        }
        // Connect to the device.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Timber.d("Trying to create a new connection.");
        // The address and state are set right after connectGatt. With autoConnect false the stack
        // makes a direct attempt instead of waiting for the device to appear.
        bluetoothDeviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect()
    {
        Timber.d("disconnect from Bluetooth Gatt");
        // This only asks the stack to disconnect; close runs later, in the callback, once
        // STATE_DISCONNECTED arrives.
        if (bluetoothAdapter == null || bluetoothGatt == null)
        {
            Timber.w("BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close()
    {
        // A second call after close does nothing, since the field is already null.
        if (bluetoothGatt == null)
        {
            return;
        }
        bluetoothGatt.close();
        // Clearing the field makes every request method return early until connect opens a new
        // GATT.
        bluetoothGatt = null;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        // Logged before the null check, so a call while disconnected still logs the characteristic
        // name.
        Timber.d("read characteristic: %s", MikuGattAttributes.lookup(characteristic.getUuid().toString(), "unknown characteristic"));
        if (bluetoothAdapter == null || bluetoothGatt == null)
        {
            Timber.w("BluetoothAdapter not initialized");
            return;
        }
        Timber.d("read it!!!");
        // The returned boolean is dropped; the value, if read, arrives through
        // onCharacteristicRead.
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled)
    {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Timber.w("BluetoothAdapter not initialized");
            return;
        }
        // Local notification routing is set for any characteristic, but the remote configuration
        // descriptor is written only for the state characteristic below.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (UUID_STATE.equals(characteristic.getUuid()))
        {
            // The descriptor is looked up by the standard client characteristic configuration
            // UUID; if it is absent, descriptor is null and setValue throws.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // Writing the descriptor asks the device itself to start or stop sending
            // notifications; setCharacteristicNotification alone only affects local delivery.
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Requests an MTU change for the current connection.
     *
     * @param mtu the new MTU size to be accepted
     *
     * @return true, if the MTU request was sent, false otherwise
     */
    public boolean requestMtu(int mtu)
    {
        if (bluetoothAdapter == null || bluetoothGatt == null)
        {
            Timber.w("BluetoothAdapter not initialized");
            return false;
        }

        // requestMtu exists from API 21 on; older versions get false with no request made. True
        // means only that the request was sent; the outcome arrives through onMtuChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return bluetoothGatt.requestMtu(mtu);
        }
        return false;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String data)
    {
        if (bluetoothAdapter == null || bluetoothGatt == null)
        {
            Timber.w("BluetoothAdapter not initialized");
            return false;
        }
        // When setValue returns false nothing is written. True only means the write was started,
        // not that the device accepted it.
        if (characteristic.setValue(data))
            return bluetoothGatt.writeCharacteristic(characteristic);
        else
            return false;

    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data)
    {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Timber.w("BluetoothAdapter not initialized");
            return false;
        }
        // Same rule as the String overload, storing the given bytes as the value.
        if (characteristic.setValue(data))
            return bluetoothGatt.writeCharacteristic(characteristic);
        else
            return false;

    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices()
    {
        // Returns null rather than an empty list when no GATT is open, so callers must check for
        // null.
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }
}
