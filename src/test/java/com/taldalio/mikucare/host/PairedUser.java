/*
 * Drives the app into a signed-in, paired state through its own screens and client. signIn
 * registers a user with AWSMobileClient, fills the login screen and waits for the activity it
 * starts. withCamera builds on that intent: it pairs through the StandInCloud token and sends the
 * baby's profile. It then runs the dashboard until the repository holds a current device, and
 * finally stores the capabilities. cameraOnHomeWifi talks straight to the camera's access point;
 * LiveLinkTest calls it before asking that access point for a pairing token.
 */
package com.taldalio.mikucare.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.services.MikuDeviceClient;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.services.requests.DeviceSettingsRequest;
import com.taldalio.mikucare.stubs.server.StandInCloud;
import com.taldalio.mikucare.ui.activities.DashboardActivity;
import com.taldalio.mikucare.ui.activities.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in user with the stand-in camera paired, reached through the app: the login screen,
 * the pairing token the camera's access point gives, the baby's profile as the add-your-baby step
 * sends it, the dashboard fetching and storing the user's devices, and their capabilities as the
 * installation guide stores them.
 */
public final class PairedUser {

    public static final String EMAIL = "paula@example.com";
    public static final String PASSWORD = "Secret123";

    private PairedUser() {
    }

    /** Logs in on the login screen; returns the dashboard intent it starts. */
    public static Intent signIn(MikuApplication app) {
        // Delegates with the fixed EMAIL and a fixed phone, so every caller of this overload signs
        // in to the same account.
        return signIn(app, EMAIL, "+15555550100");
    }

    /** Logs the user with that e-mail and verified phone in on the login screen (PASSWORD); returns the dashboard intent. */
    public static Intent signIn(MikuApplication app, String email, String phone) {
        // With the fourth argument true, the login goes straight to the dashboard. AccountJobsTest
        // passes false to reach the phone-verification screen instead.
        AWSMobileClient.addUser(email, PASSWORD, phone, true, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.text_email)).setText(email);
        ((EditText) login.findViewById(R.id.text_password)).setText(PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        Intent next = null;
        // Polls up to 150 times with 100 ms of settling each, about 15 s. getNextStartedActivity
        // consumes the intent, so the first activity started is the one returned, whatever its
        // class.
        for (int i = 0; i < 150 && next == null; i++) {
            Host.settle(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("login did not open the dashboard");
        }
        return next;
    }

    /** The stand-in camera joins the home Wi-Fi over its access point, as the setup has it do. */
    public static void cameraOnHomeWifi() {
        Map<String, String> wifi = new HashMap<>();
        wifi.put("ssid", "MikuHome");
        wifi.put("pass", "homepass1");
        new MikuDeviceClient("https://10.0.0.169:3857/", 10, null).setWifiNetwork(wifi).blockingGet();
    }

    /** Signs in, pairs the camera and lets the dashboard store it as the current device. */
    public static Device withCamera(MikuApplication app, StandInCloud cloud) {
        Intent dashboardIntent = signIn(app);
        // Pairs with the token StandInCloud hands out, without going through the camera's access
        // point as cameraOnHomeWifi and LiveLinkTest do.
        String deviceId = app.client().pairDevice(new DeviceRequest(cloud.pairingToken(), null)).blockingGet().deviceId;
        DeviceSettingsRequest baby = new DeviceSettingsRequest();
        baby.subjectName = "Mia";
        baby.subjectGender = "female";
        baby.subjectDob = "2026-09-01";
        app.client().updateDeviceSettings(deviceId, baby).blockingGet();

        // The dashboard starts with the login's intent and is polled for up to about 15 s until it
        // has stored a current device. It is then taken through pause, stop and destroy before the
        // capabilities are stored.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class, dashboardIntent).setup();
        for (int i = 0; i < 150 && app.repository().getCurrentDevice() == null; i++) {
            Host.settle(100);
        }
        dashboard.pause().stop().destroy();
        // what the installation guide stores after the baby's profile
        app.repository().setDeviceCapabilities(deviceId, app.client().getDeviceCapabilities(deviceId).blockingGet());
        Device device = app.repository().getCurrentDevice();
        if (device == null) {
            throw new AssertionError("the dashboard stored no device");
        }
        return device;
    }
}
