/*
 * Drives camera onboarding screen by screen, playing the Android system around the app. The
 * helpers feed Robolectric shadows with Wi-Fi scan results, the connection state, network
 * callbacks, service discovery and permission grants, then move on to whatever screen the app
 * starts next. The front field holds the one screen in front. open() sends it to the background,
 * checks that the next started intent names the expected class and builds that screen, so screens
 * must be opened in the order the app starts them. The tests then check the cloud's device list,
 * the repository's saved device, or what the Bluetooth camera received.
 */
package com.taldalio.mikucare.ui.activities;

import static com.taldalio.mikucare.host.Host.row;
import static com.taldalio.mikucare.host.Host.texts;
import static com.taldalio.mikucare.host.Host.touch;
import static com.taldalio.mikucare.host.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.BleCamera;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceDetails;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.stubs.camera.StandInCamera;
import com.taldalio.mikucare.viewmodels.AddYourBabyViewModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Adding a camera over its own Wi-Fi access point, from the setup step that asks for it to be
 * plugged in, and over Bluetooth LE (host/BleCamera) as the dashboard starts it, new or paired
 * again. The test plays the phone's system around the app: Wi-Fi scans and joins, the network
 * callbacks, the camera's name found on the home network, the permission answer.
 */
public class OnboardingTest extends AppTest {
    /**
     * The device id the camera reports, compared with the cloud's records and with the DEVICE
     * extra.
     */
    private static final String CAMERA = "miku-c0a80117";
    /**
     * The network name the camera's own access point uses, picked in step 3 and joined by the
     * phone.
     */
    private static final String CAMERA_AP = "miku-c0a80117";

    /**
     * Intent extra keys the setup screens pass along. Tests build start intents with them so the
     * flow begins as the dashboard would start it.
     */
    private static final String PAIRING_NEW_DEVICE = "com.taldalio.mikucare.pairing_new_device";
    private static final String BLUETOOTH = "com.taldalio.mikucare.bluetooth";
    private static final String REPAIRING = "com.taldalio.mikucare.repairing";
    private static final String DEVICE = "com.taldalio.mikucare.intent_device";
    /** The WPA2 key of "homepass1" on "MikuHome": PBKDF2-HMAC-SHA1, salted with the SSID, 4096 rounds, 32 bytes. */
    private static final String HOME_PSK = "a1ac1a29bdccbbc95ebe6e4157d1b5891d44e1745641f01c93f3d9d21c44962f";

    /** The screen in front; it is paused and stopped when the next one opens. */
    private ActivityController<? extends Activity> front;

    /** The phone lets the app use its location (for Wi-Fi and Bluetooth scans). */
    @Before
    public void locationAllowed() {
        // Run before each test, so every scan the app starts finds the location permission already
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void aCameraIsPairedOverItsAccessPoint() throws Exception {
        // The cloud must know a signed-in user before any pairing can be saved.
        PairedUser.signIn(app);
        WifiSetupActivity setup = onTheCamerasAccessPoint();
        // Choosing a network from the camera's list opens the password dialog that enterPassword
        // fills.
        row(setup, R.id.recycler_networks, "MikuHome").performClick();
        enterPassword(setup, "homepass1");

        // the camera joins the home network and turns its access point off; the phone goes back home
        scanFinds("MikuHome", "Neighbor");
        // The app must give the phone a network suggestion with the exact typed name and password,
        // and suggested checks both.
        assertTrue("the phone is asked to go back home", until(() -> suggested("MikuHome", "homepass1")));
        // The phone reports that it is back on the home network, which the app waits for before
        // searching for the camera.
        joins("MikuHome");
        // The camera's service is announced and resolved on the home network, so the app can find
        // its address.
        cameraFoundOnTheHomeNetwork("miku-0117", "192.168.1.23");

        View next = setup.findViewById(R.id.button_next);
        // Next is enabled only after the pairing is saved, so until waits on the button's state.
        assertTrue("the pairing was saved", until(next::isEnabled));
        next.performClick();
        // Step 4 must receive the camera's id in the device extra.
        Intent step4 = nextStarted();
        assertEquals(DeviceStep4Activity.class.getName(), step4.getComponent().getClassName());
        assertEquals(CAMERA, step4.getStringExtra("com.taldalio.mikucare.intent_device"));
        // The cloud must hold exactly one device, owned by this user, on the home network.
        List<DeviceDetails> devices = app.client().devices().blockingGet().devices;
        assertEquals(1, devices.size());
        assertEquals(CAMERA, devices.get(0).deviceId);
        assertEquals(1, devices.get(0).isOwner);
        assertEquals("MikuHome", devices.get(0).state.connectivity.ssid);
    }

    @Test
    public void aWrongWifiPasswordIsExplainedAndNothingIsPaired() throws Exception {
        PairedUser.signIn(app);
        WifiSetupActivity setup = onTheCamerasAccessPoint();
        row(setup, R.id.recycler_networks, "MikuHome").performClick();
        // A password that differs from the home network's, so the camera cannot join.
        enterPassword(setup, "homepass2");

        assertTrue("the error was shown", until(() -> setup.getSupportFragmentManager().findFragmentByTag("errorDialogFragment") != null));
        DialogFragment error = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("errorDialogFragment");
        // Lets the error dialog lay out before its text is read.
        Host.settle(300);
        // texts collects the text shown in the dialog's whole window.
        assertTrue(texts(error.getDialog().getWindow().getDecorView()).toString().contains("correct password"));
        // Next stays disabled, so the flow cannot move on to step 4.
        assertFalse(setup.findViewById(R.id.button_next).isEnabled());
        // The cloud lists no devices, so nothing was paired.
        assertTrue(app.client().devices().blockingGet().devices.isEmpty());
    }

    @Test
    public void theMicrophoneStepTheBabyAndTheGuideLeadToPositioningTheCamera() throws Exception {
        // the dashboard behind the setup, which put the camera on the home Wi-Fi and paired it
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class, PairedUser.signIn(app)).setup();
        // The camera is already on the home network, so step 4 can be opened directly.
        PairedUser.cameraOnHomeWifi();
        // Pairs as the setup would have before starting step 4.
        app.client().pairDevice(new DeviceRequest(cloud.pairingToken(), null)).blockingGet();
        // The dashboard goes to the background, as it is when the setup screens run.
        dashboard.pause().stop();
        // The live camera is closed in the finally block even when an assertion fails.
        StandInCamera camera = StandInCamera.start(CAMERA, null);
        try {
            // step 4, as the setup opens it once the camera is paired
            front = Robolectric.buildActivity(DeviceStep4Activity.class, new Intent(app, DeviceStep4Activity.class)
                    .putExtra(DEVICE, CAMERA).putExtra(PAIRING_NEW_DEVICE, true).putExtra(REPAIRING, false)).setup();
            Activity step4 = front.get();
            // The microphone step starts unchecked, so the click must be what asks for the
            // permission.
            CheckBox microphone = step4.findViewById(R.id.check_box_microphone);
            assertFalse(microphone.isChecked());
            microphone.performClick();
            // the system's permission screen is started, not one of the app's: off the list before open()
            Intent request = shadowOf(app).getNextStartedActivity();
            // The action and extra names are the framework's own for a permission request.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
            String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
            // Robolectric only records the request. The grant, and the callback with the request
            // code the activity used, are delivered by hand.
            shadowOf(app).grantPermissions(asked);
            step4.onRequestPermissionsResult(shadowOf(step4).getLastRequestedPermission().requestCode, asked,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // The box turns checked only after the grant.
            assertTrue(microphone.isChecked());
            step4.findViewById(R.id.button_next).performClick();
            theBabyTheGuideAndTheCribsRegion(camera);
        } finally {
            camera.close();
        }
    }

    /** From step 4's Next: the baby's profile, the installation guide, and the crib's region dragged on the live picture. */
    private void theBabyTheGuideAndTheCribsRegion(StandInCamera camera) {
        // Opened by step 4's Next, which the caller clicks just before.
        AddYourBabyActivity baby = open(AddYourBabyActivity.class);
        // typed once the camera's record has filled the form, as a user sees it (a Next before that saves nothing)
        AddYourBabyViewModel form = ReflectionHelpers.getField(baby, "viewModel");
        // The cast relies on device() returning a BehaviorSubject. hasValue turns true once any
        // record has been emitted.
        assertTrue("the camera's record was fetched", until(() -> ((BehaviorSubject<?>) form.device()).hasValue()));
        ((EditText) baby.findViewById(R.id.text_name)).setText("Noga");
        ((EditText) baby.findViewById(R.id.text_dob)).setText("2025-12-20");
        ((EditText) baby.findViewById(R.id.text_gender)).setText("female");
        // Saves the profile and opens the installation guide.
        baby.findViewById(R.id.button_next).performClick();
        InstallationGuideActivity guide = open(InstallationGuideActivity.class);
        // The guide's Next is pressed only after the stored device's devicePositioning flag turns
        // on.
        assertTrue("the camera's capabilities were stored", until(() -> app.repository().getDevice(CAMERA).realmGet$devicePositioning()));
        guide.findViewById(R.id.button_next).performClick();

        DevicePositioningActivity positioning = open(DevicePositioningActivity.class);
        // Opens the live picture with the crib region to drag.
        positioning.findViewById(R.id.button_position_camera).performClick();
        Host.settle(300);
        // the bottom-right corner dragged from 80% to 70% of the picture
        View crib = positioning.findViewById(R.id.draw_view);
        // For a 1000 × 800 view, the touch starts at (800, 640) and ends at (700, 560). Both are
        // 0.8 and then 0.7 of each side.
        touch(crib, MotionEvent.ACTION_DOWN, crib.getWidth() * 0.8f, crib.getHeight() * 0.8f);
        touch(crib, MotionEvent.ACTION_MOVE, crib.getWidth() * 0.7f, crib.getHeight() * 0.7f);
        touch(crib, MotionEvent.ACTION_UP, crib.getWidth() * 0.7f, crib.getHeight() * 0.7f);
        // Next is pressed only once the peer connection reports the camera is live.
        assertTrue("the camera is live", until(() -> app.peerConnectionClient().apiAvailable().blockingFirst()));
        positioning.findViewById(R.id.button_next).performClick();
        // The region reaches the camera asynchronously after Next.
        assertTrue("the region reached the camera", until(() -> camera.roi() != null));
        // corner3 holds the dragged corner. Its x must be 0.7 of the width, within 0.015.
        assertEquals(0.7, camera.roi().getAsJsonObject().getAsJsonObject("corner3").get("x").getAsDouble(), 0.015);
    }

    @Test
    public void aNewCameraAddedFromTheDrawerIsPairedOverBluetoothAndPositioned() throws Exception {
        // The dashboard is the front screen, so it is sent to the background when the Bluetooth
        // flow opens.
        front = Robolectric.buildActivity(DashboardActivity.class, PairedUser.signIn(app)).setup();
        // The Bluetooth camera that the app's scan will find.
        BleCamera camera = BleCamera.nearby(app, cloud, false);
        StandInCamera live = StandInCamera.start(CAMERA, null);
        try {
            // The drawer's Add device row starts the Bluetooth setup.
            row(front.get(), R.id.recycler_drawer, "Add device").performClick();
            SelectWifiNetworkActivity select = throughTheBluetoothScan(nextStarted(), SelectWifiNetworkActivity.class);
            // Waits on a network name that no phone scan in this test reports, so seeing it proves
            // the list came from the camera.
            assertTrue("the camera's networks are listed", until(() -> row(select, R.id.recycler_networks, "Grandma") != null));
            row(select, R.id.recycler_networks, "MikuHome").performClick();
            enterPassword(select, "homepass1");

            // After the password, the app must pass through connecting and connected before step
            // 4.
            open(ConnectingToWifiActivity.class);
            open(ConnectedToWifiActivity.class);
            DeviceStep4Activity step4 = open(DeviceStep4Activity.class);
            assertEquals(CAMERA, step4.getIntent().getStringExtra(DEVICE));
            // The camera got the home network's name and the derived key in HOME_PSK, not the
            // typed password.
            assertEquals("MikuHome", camera.credentials.get("ssid").getAsString());
            assertEquals(HOME_PSK, camera.credentials.get("psk").getAsString());
            // Exactly one device in the cloud, owned by this user.
            List<DeviceDetails> devices = app.client().devices().blockingGet().devices;
            assertEquals(1, devices.size());
            assertEquals(CAMERA, devices.get(0).deviceId);
            assertEquals(1, devices.get(0).isOwner);
            Device saved = app.repository().getCurrentDevice();
            // The repository keeps the address and fingerprint the camera reported.
            assertEquals("192.168.1.23", saved.realmGet$ipAddress());
            assertEquals(BleCamera.FINGERPRINT, saved.realmGet$fingerprint());

            // Goes on into the same profile, guide and region steps as the Wi-Fi flow.
            step4.findViewById(R.id.button_next).performClick();
            theBabyTheGuideAndTheCribsRegion(live);
        } finally {
            live.close();
        }
    }

    @Test
    public void aCameraThatIsSomeoneElsesIsResetAndSetUpAgain() throws Exception {
        // The cloud records this camera as paired by another account before this user signs in.
        cloud.pairedByAnother("grandpa@example.com");
        PairedUser.signIn(app);
        BleCamera.nearby(app, cloud, false);
        // Starts at AllowAccessActivity with the extras a new Bluetooth setup carries, not from
        // the drawer.
        SelectWifiNetworkActivity select = throughTheBluetoothScan(new Intent(app, AllowAccessActivity.class)
                .putExtra(PAIRING_NEW_DEVICE, true).putExtra(BLUETOOTH, true).putExtra(REPAIRING, false), SelectWifiNetworkActivity.class);
        assertTrue("the camera's networks are listed", until(() -> row(select, R.id.recycler_networks, "MikuHome") != null));
        row(select, R.id.recycler_networks, "MikuHome").performClick();
        enterPassword(select, "homepass1");

        ConnectingToWifiActivity connecting = open(ConnectingToWifiActivity.class);
        // The already-paired dialog appears asynchronously on the connecting screen.
        assertTrue("the camera is said to be paired already", until(() ->
                connecting.getSupportFragmentManager().findFragmentByTag("DeviceAlreadyPairedDialog") != null));
        // Lets the dialog lay out so its negative button exists.
        Host.settle(300);
        DialogFragment paired = (DialogFragment) connecting.getSupportFragmentManager().findFragmentByTag("DeviceAlreadyPairedDialog");
        ((AlertDialog) paired.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The negative answer leads to the reset screen, whose Next starts the setup again.
        open(RepairingDeviceActivity.class).findViewById(R.id.button_next).performClick();
        Intent again = nextStarted();
        assertEquals(AllowAccessActivity.class.getName(), again.getComponent().getClassName());
        // The setup starts again over Bluetooth.
        assertTrue(again.getBooleanExtra(BLUETOOTH, false));
        // Pairing with the cloud's token now makes this user the owner, so the reset freed the
        // camera.
        assertTrue("the reset camera is free to pair", app.client().pairDevice(new DeviceRequest(cloud.pairingToken(), null)).blockingGet().isOwner);
    }

    @Test
    public void aPairedCameraIsPairedAgainOverBluetoothKeepingItsNetwork() throws Exception {
        // A signed-in user who already owns a paired camera, whose id the start intent carries.
        Device device = PairedUser.withCamera(app, cloud);
        BleCamera camera = BleCamera.nearby(app, cloud, true);
        // Picking the camera goes straight to connecting, with no network to choose.
        throughTheBluetoothScan(new Intent(app, AllowAccessActivity.class).putExtra(PAIRING_NEW_DEVICE, false).putExtra(BLUETOOTH, true)
                .putExtra(DEVICE, device.realmGet$deviceId()).putExtra(REPAIRING, true), ConnectingToWifiActivity.class);

        open(ConnectedToWifiActivity.class);
        // The pairing again ends on the success screen.
        assertEquals(SetupSuccessActivity.class.getName(), nextStarted().getComponent().getClassName());
        String userId = app.repository().currentUser().blockingFirst().realmGet$userId();
        // The camera received the user's public key as stored in the repository.
        assertEquals(app.repository().getPublicKey(userId), camera.appCertificate);
        // No Wi-Fi credentials were sent, so the camera keeps its network.
        assertNull("the camera keeps its network", camera.credentials);
    }

    // region what the user and the phone's system do

    /**
     * The Bluetooth setup as the dashboard starts it: access allowed, Miku plugged in, and the
     * camera picked from the Bluetooth scan; returns the screen that follows.
     */
    private <T extends Activity> T throughTheBluetoothScan(Intent start, Class<T> next) {
        DeviceScanActivity scan = toTheBluetoothScan(start);
        // Rows are matched by the name the camera advertises.
        assertTrue("the camera is found", until(() -> row(scan, R.id.recycler, "miku-0117") != null));
        row(scan, R.id.recycler, "miku-0117").performClick();
        // Whatever screen the pick starts must be next, or open fails.
        return open(next);
    }

    private DeviceScanActivity toTheBluetoothScan(Intent start) {
        // Both Bluetooth permissions and an enabled adapter, so the scan can run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // A screen already in front is sent to the background before the new one is built.
        if (front != null) {
            front.pause().stop();
        }
        // Becomes the front screen, so the next open() sends it to the background.
        front = Robolectric.buildActivity(AllowAccessActivity.class, start).setup();
        front.get().findViewById(R.id.button_next).performClick();
        // Step 2, the camera plugged in, comes between allowing access and the scan.
        open(DeviceStep2Activity.class).findViewById(R.id.button_next).performClick();
        return open(DeviceScanActivity.class);
    }

    /**
     * Add device, as the dashboard starts it, up to the Bluetooth scan, which finds no camera, so
     * the Wi-Fi setup: step 2 again (the camera plugged in), step 3 (the camera's network picked
     * and joined), and the setup screen listing the networks the camera sees.
     */
    private WifiSetupActivity onTheCamerasAccessPoint() {
        // The scan finds nothing here, and the Wi-Fi setup button leads off the Bluetooth path.
        toTheBluetoothScan(new Intent(app, AllowAccessActivity.class).putExtra(PAIRING_NEW_DEVICE, true)
                .putExtra(BLUETOOTH, true).putExtra(REPAIRING, false)).findViewById(R.id.button_wifi_setup).performClick();
        open(DeviceStep2Activity.class).findViewById(R.id.button_next).performClick();
        DeviceStep3Activity step3 = open(DeviceStep3Activity.class);
        // The phone's scan must include the camera's access point for step 3 to list it.
        scanFinds("MikuHome", CAMERA_AP);
        row(step3, R.id.recycler_networks, CAMERA_AP).performClick();
        // The phone reports it has joined the camera's access point.
        joins(CAMERA_AP);

        WifiSetupActivity setup = open(WifiSetupActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The list is copied first, so a callback that registers or unregisters during onAvailable
        // does not disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            // Each registered callback gets a network object, as the system reports when the
            // requested network comes up.
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        // The camera's list is awaited by a network name only the camera reports.
        assertTrue("the camera's networks are listed", until(() -> row(setup, R.id.recycler_networks, "Grandma") != null));
        return setup;
    }

    private void enterPassword(FragmentActivity activity, String password) {
        // Lets the password dialog be added before the lookup by tag.
        Host.settle(300);
        // Both setup screens show the dialog under this same tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WifiPasswordDialog");
        assertNotNull("no password asked", dialog);
        ((EditText) dialog.getDialog().findViewById(R.id.text_password)).setText(password);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The phone was given the network with its name and password as they were typed. */
    private boolean suggested(String ssid, String password) {
        // Only the phone's suggestions are searched, not its saved networks.
        for (android.net.wifi.WifiNetworkSuggestion suggestion : wifi().getNetworkSuggestions()) {
            if (ssid.equals(suggestion.getSsid()) && password.equals(suggestion.getPassphrase())) {
                return true;
            }
        }
        return false;
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private void scanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // The BSSID ends with the count of results added so far, so the first is ...:00 and
            // the second ...:01. The signal is a strong 2.4 GHz one.
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        }
        shadowOf(wifi()).setScanResults(results);
        // The broadcast tells the app the new results are ready.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Host.settle(200);
    }

    private void joins(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // COMPLETED marks the phone as associated with that network.
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
        // The state change is broadcast so the app's receivers react.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        Host.settle(200);
    }

    /** The camera's service seen by the phone's network discovery, and resolved to its address. */
    private void cameraFoundOnTheHomeNetwork(String name, String address) throws Exception {
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType("_ssh._tcp.");
        // Copied first, so a listener added or removed during dispatch does not break the loop.
        for (NsdManager.DiscoveryListener listener : new HashSet<>(shadowOf(nsd).getDiscoveryListeners("_ssh._tcp."))) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType("_ssh._tcp.");
        // Port 22 goes with the _ssh._tcp. service type.
        resolved.setHost(InetAddress.getByName(address));
        resolved.setPort(22);
        // Only listeners the app registered to resolve this service get the address, so this must
        // come after onServiceFound.
        for (NsdManager.ResolveListener listener : new HashSet<>(shadowOf(nsd).getResolveListeners(found))) {
            listener.onServiceResolved(resolved);
        }
        // Lets the app act on the resolved address.
        Host.settle(200);
    }

    // endregion

    // region helpers

    /** The next screen opened, while the phone's clock runs on (the screens' timers fire). */
    private Intent next() {
        // Up to 150 rounds of 100 ms, so the app has 15 s of looper time to start a screen.
        for (int i = 0; i < 150; i++) {
            // Moves the main looper's clock on, so delayed screen timers fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Host.settle(100);
            // Taking the intent off the list means a later call sees only screens opened after it.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        // Null when no screen opened within the 150 rounds.
        return null;
    }

    private Intent nextStarted() {
        Intent intent = next();
        // Fails with a clear message rather than a later NullPointerException.
        assertNotNull("no screen was opened", intent);
        return intent;
    }

    private <T extends Activity> T open(Class<T> screen) {
        Intent intent = nextStarted();
        // A different screen than expected fails here, before anything is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (front != null) {
            front.pause().stop();
        }
        // setup() runs the new screen through resume with the started intent.
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        front = opened;
        return opened.get();
    }

    // endregion
}
