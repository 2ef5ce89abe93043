package com.taldalio.mikucare.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.models.DeviceDetails;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Adding a camera over its own Wi-Fi access point, from the setup step that asks for it to be
 * plugged in. The test plays the phone's system around the app: Wi-Fi scans and joins, the network
 * callbacks, the camera's name found on the home network, the permission answer.
 */
public class OnboardingTest extends AppTest {
    private static final String CAMERA = "miku-c0a80117";
    private static final String CAMERA_AP = "miku-c0a80117";

    /** Ann has signed in (as AccountTest does) and has no camera yet. */
    @Before
    public void signedIn() {
        AWSMobileClient.addUser("ann@example.com", "Secret123", "+15555550123", true, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.text_email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.text_password)).setText("Secret123");
        login.findViewById(R.id.button_login).performClick();
        Intent next = next();
        assertEquals(DashboardActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void aCameraIsPairedOverItsAccessPoint() throws Exception {
        WifiSetupActivity setup = onTheCamerasAccessPoint();
        row(setup, R.id.recycler_networks, "MikuHome").performClick();
        enterPassword(setup, "homepass1");

        // the camera joins the home network and turns its access point off; the phone goes back home
        scanFinds("MikuHome", "Neighbor");
        assertTrue("the phone is asked to go back home", until(() -> suggested("MikuHome")));
        joins("MikuHome");
        cameraFoundOnTheHomeNetwork("miku-0117", "192.168.1.23");

        View next = setup.findViewById(R.id.button_next);
        assertTrue("the pairing was saved", until(next::isEnabled));
        next.performClick();
        Intent step4 = nextStarted();
        assertEquals(DeviceStep4Activity.class.getName(), step4.getComponent().getClassName());
        assertEquals(CAMERA, step4.getStringExtra("com.taldalio.mikucare.intent_device"));
        List<DeviceDetails> devices = app.client().devices().blockingGet().devices;
        assertEquals(1, devices.size());
        assertEquals(CAMERA, devices.get(0).deviceId);
        assertEquals(1, devices.get(0).isOwner);
        assertEquals("MikuHome", devices.get(0).state.connectivity.ssid);
    }

    @Test
    public void aWrongWifiPasswordIsExplainedAndNothingIsPaired() throws Exception {
        WifiSetupActivity setup = onTheCamerasAccessPoint();
        row(setup, R.id.recycler_networks, "MikuHome").performClick();
        enterPassword(setup, "abc");

        assertTrue("the error was shown", until(() -> setup.getSupportFragmentManager().findFragmentByTag("errorDialogFragment") != null));
        DialogFragment error = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("errorDialogFragment");
        Host.settle(300);
        assertTrue(textsOf(error.getDialog().getWindow().getDecorView()).toString().contains("correct password"));
        assertFalse(setup.findViewById(R.id.button_next).isEnabled());
        assertTrue(app.client().devices().blockingGet().devices.isEmpty());
    }

    @Test
    public void theMicrophoneStepAsksForTheMicrophoneThenGoesOnToTheBaby() {
        Intent intent = new Intent(app, DeviceStep4Activity.class).putExtra("com.taldalio.mikucare.intent_device", CAMERA);
        DeviceStep4Activity step4 = Robolectric.buildActivity(DeviceStep4Activity.class, intent).setup().get();
        CheckBox microphone = step4.findViewById(R.id.check_box_microphone);
        assertFalse(microphone.isChecked());
        microphone.performClick();

        String[] asked = shadowOf(step4).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        shadowOf(app).grantPermissions(asked);
        step4.onRequestPermissionsResult(shadowOf(step4).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(microphone.isChecked());

        step4.findViewById(R.id.button_next).performClick();
        Intent baby = nextStarted();
        assertEquals(AddYourBabyActivity.class.getName(), baby.getComponent().getClassName());
        assertEquals(CAMERA, baby.getStringExtra("com.taldalio.mikucare.intent_device"));
        assertTrue(baby.getBooleanExtra("com.taldalio.mikucare.pairing_new_device", false));
    }

    // region what the user and the phone's system do

    /**
     * Step 2 (the camera plugged in) as the setup starts it for a camera paired over its access
     * point, step 3 (the camera's network picked and joined), and the setup screen listing the
     * networks the camera sees.
     */
    private WifiSetupActivity onTheCamerasAccessPoint() {
        Intent start = new Intent(app, DeviceStep2Activity.class)
                .putExtra("com.taldalio.mikucare.pairing_new_device", true)
                .putExtra("com.taldalio.mikucare.bluetooth", false);
        Robolectric.buildActivity(DeviceStep2Activity.class, start).setup().get()
                .findViewById(R.id.button_next).performClick();
        DeviceStep3Activity step3 = open(DeviceStep3Activity.class);
        scanFinds("MikuHome", CAMERA_AP);
        row(step3, R.id.recycler_networks, CAMERA_AP).performClick();
        joins(CAMERA_AP);

        WifiSetupActivity setup = open(WifiSetupActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        assertTrue("the camera's networks are listed", until(() -> row(setup, R.id.recycler_networks, "Grandma") != null));
        return setup;
    }

    private void enterPassword(FragmentActivity activity, String password) {
        Host.settle(300);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WifiPasswordDialog");
        assertNotNull("no password asked", dialog);
        ((EditText) dialog.getDialog().findViewById(R.id.text_password)).setText(password);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private boolean suggested(String ssid) {
        for (android.net.wifi.WifiNetworkSuggestion suggestion : wifi().getNetworkSuggestions()) {
            if (suggestion.getSsid().contains(ssid)) {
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
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        }
        shadowOf(wifi()).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Host.settle(200);
    }

    private void joins(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        Host.settle(200);
    }

    /** The camera's service seen by the phone's network discovery, and resolved to its address. */
    private void cameraFoundOnTheHomeNetwork(String name, String address) throws Exception {
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType("_ssh._tcp.");
        for (NsdManager.DiscoveryListener listener : new HashSet<>(shadowOf(nsd).getDiscoveryListeners("_ssh._tcp."))) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType("_ssh._tcp.");
        resolved.setHost(InetAddress.getByName(address));
        resolved.setPort(22);
        for (NsdManager.ResolveListener listener : new HashSet<>(shadowOf(nsd).getResolveListeners(found))) {
            listener.onServiceResolved(resolved);
        }
        Host.settle(200);
    }

    // endregion

    // region helpers

    private Intent next() {
        for (int i = 0; i < 150; i++) {
            Host.settle(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private Intent nextStarted() {
        Intent intent = next();
        assertNotNull("no screen was opened", intent);
        return intent;
    }

    private <T extends Activity> T open(Class<T> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The list's row showing the text, or null. */
    private static View row(Activity activity, int list, String text) {
        RecyclerView recycler = activity.findViewById(list);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (textsOf(recycler.getChildAt(i)).contains(text)) {
                return recycler.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Host.settle(100);
        }
        return condition.getAsBoolean();
    }

    // endregion
}
