/*
 * Drives the settings, device and help screens as a user would, starting from a dashboard whose
 * paired camera is started in setup and closed after each test. Every step that launches a screen
 * is followed by open, which takes the next started intent, checks its target class and builds
 * that activity from it. Launches must therefore be consumed in the order they happen. Results are
 * checked against the server through app.client(), the camera's recorded state, the peer
 * connection client's streams and the views themselves, with Host.until polling where the result
 * arrives asynchronously. The helpers at the end wrap the taps, picks, confirmations and seek bar
 * drags the tests share.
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

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.models.SharedUser;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.services.requests.DeviceUserRequest;
import com.taldalio.mikucare.stubs.camera.StandInCamera;
import com.taldalio.mikucare.ui.fragments.MonitorNoMovementFragment;
import com.taldalio.mikucare.ui.v2.careplussubscription.CarePlusSubscribeActivity;
import com.taldalio.mikucare.ui.views.DrawView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The settings and device screens, from the dashboard of a user whose camera is paired and live. */
public class SettingsJobsTest extends AppTest {

    /**
     * Device id the camera is started with, and the one every server query here uses. Setup
     * asserts that pairing produced this same id.
     */
    private static final String CAMERA = "miku-c0a80117";

    /**
     * An empty compose rule launches no activity of its own. It only lets
     * theHelpScreensShowWhatTheirLinksOpen find and tap composed nodes in the activity built
     * there.
     */
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Kept so that cameraOff can close it after each test.
     */
    private StandInCamera camera;
    /**
     * The dashboard's controller, which Host.endSignedOut receives when the owner logs out.
     */
    private ActivityController<DashboardActivity> home;
    private DashboardActivity dashboard;

    /** The camera joined the home Wi-Fi; its owner signed in and paired it; the dashboard shows it live. */
    @Before
    public void pairedCameraOnTheDashboard() throws Exception {
        // Order matters: the camera's network is set up, then the camera is started, then the
        // owner signs in and pairs through PairedUser.withCamera.
        PairedUser.cameraOnHomeWifi();
        camera = StandInCamera.start(CAMERA, null);
        assertEquals(CAMERA, PairedUser.withCamera(app, cloud).realmGet$deviceId());

        // The dashboard opens only after pairing, so it shows the paired device.
        home = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class)).setup();
        dashboard = home.get();
        // Every test starts with apiAvailable true, taken as the live link being up.
        assertTrue("the camera is live", until(() -> app.peerConnectionClient().apiAvailable().blockingFirst()));
    }

    @After
    public void cameraOff() {
        // camera is null when it failed to start in setup, since @After still runs then.
        if (camera != null) {
            camera.close();
        }
    }

    @Test
    public void aSharedUserIsInvitedListedAndRemoved() throws Exception {
        ActivityController<SharedUserSettingsActivity> users = fromSettingsTab(R.id.view_shared_users, SharedUserSettingsActivity.class);
        users.get().findViewById(R.id.button_add_user).performClick();
        AddSharedUserActivity add = open(AddSharedUserActivity.class).get();
        ((EditText) add.findViewById(R.id.text_email)).setText("Bob@Example.com");
        pick(add, "Grandparent");
        add.findViewById(R.id.radio_access_live).performClick();
        add.findViewById(R.id.button_submit).performClick();
        // A successful invite closes the add screen, so isFinishing marks the server's acceptance.
        assertTrue("the invite went through", until(add::isFinishing));

        // A pause and resume runs the list screen's resume path again, so it can show the new
        // user.
        users.pause().resume();
        // The row is found by the lowercase address, so the address typed with capitals must be
        // stored in lowercase.
        assertTrue(until(() -> row(users.get(), R.id.recycler, "bob@example.com") != null));
        row(users.get(), R.id.recycler, "bob@example.com").performClick();
        SharedUserDetailActivity detail = open(SharedUserDetailActivity.class).get();
        assertEquals("Grandparent", ((TextView) detail.findViewById(R.id.text_relation)).getText().toString());
        detail.findViewById(R.id.button_delete).performClick();
        confirm(detail, "RemoveSharedUserDialog");
        assertTrue("the user was removed", until(detail::isFinishing));

        users.pause().resume();
        assertTrue(until(() -> row(users.get(), R.id.recycler, "bob@example.com") == null));
        List<SharedUser> left = app.client().deviceUsers(CAMERA).blockingGet().users;
        // After the removal one user remains, and its isOwner flag is 1.
        assertEquals(1, left.size());
        assertEquals(1, left.get(0).isOwner);
    }

    @Test
    public void anInviteToAMistypedAddressIsFlaggedAndCannotBeSent() throws Exception {
        fromSettingsTab(R.id.view_shared_users, SharedUserSettingsActivity.class).get()
                .findViewById(R.id.button_add_user).performClick();
        AddSharedUserActivity add = open(AddSharedUserActivity.class).get();
        pick(add, "Nanny");
        add.findViewById(R.id.radio_access_full).performClick();
        ((EditText) add.findViewById(R.id.text_email)).setText("bob@example");
        // The address lacks a top-level domain. Settling lets the field's validation run before it
        // is checked.
        Host.settle(200);

        // The field shows an error, submit stays disabled and the server still lists one user, so
        // nothing was sent.
        assertNotNull(((TextInputLayout) add.findViewById(R.id.view_email)).getError());
        assertFalse(add.findViewById(R.id.button_submit).isEnabled());
        assertEquals(1, app.client().deviceUsers(CAMERA).blockingGet().users.size());
    }

    @Test
    public void aSavedWifiNetworkIsRemovedFromTheCameraAndItScansForOthers() throws Exception {
        WifiNetworksActivity networks = fromSettingsTab(R.id.view_wifi_setup, WifiNetworksActivity.class).get();
        // The saved networks come from the camera, so the list is polled.
        assertTrue(until(() -> row(networks, R.id.recycler_networks, "Grandma") != null));
        // The network the camera is on is shown on its own, apart from the saved list.
        assertEquals("MikuHome", ((TextView) networks.findViewById(R.id.text_network)).getText().toString());
        // The delete button inside that network's row is tapped, then the confirmation is
        // accepted.
        row(networks, R.id.recycler_networks, "Grandma").findViewById(R.id.button_delete).performClick();
        confirm(networks, "DeleteNetworkDialog");

        // reopened: once the camera's list is back (the current network can be offered for removal), no Grandma
        WifiNetworksActivity again = Robolectric.buildActivity(WifiNetworksActivity.class).setup().get();
        // Delete is tapped on each poll until its confirmation appears, which happens only after
        // the camera's list is back. The dialog is left unanswered.
        assertTrue(until(() -> {
            again.findViewById(R.id.button_delete).performClick();
            return again.getSupportFragmentManager().findFragmentByTag("DeleteNetworkDialog") != null;
        }));
        assertTrue("the camera's new list has no Grandma", until(() -> row(again, R.id.recycler_networks, "Grandma") == null));

        again.findViewById(R.id.button_change).performClick();
        ScanWifiNetworksActivity scan = open(ScanWifiNetworksActivity.class).get();
        // Scanning is asynchronous; the wait ends once the expected network appears in either
        // list.
        assertTrue(until(() -> shownIn(scan, R.id.list_preferred_networks, R.id.list_other_networks).contains("Neighbor")));
        // the one the camera has saved comes first
        assertEquals(Arrays.asList("MikuHome"), shownIn(scan, R.id.list_preferred_networks));
        // The networks not saved on the camera must appear in exactly this order.
        assertEquals(Arrays.asList("Neighbor", "Cafe Guest"), shownIn(scan, R.id.list_other_networks));
    }

    @Test
    public void theVideoStopsWhileAnotherTabShowsAndComesBackOnTheMonitorTab() {
        // fps is a string: "0" means no frames, any other value that frames are arriving.
        assertTrue("the video plays", until(() -> !"0".equals(app.peerConnectionClient().fps().blockingFirst())));
        dashboard.findViewById(R.id.dashboard_settings).performClick();
        assertTrue("the video stopped", until(() -> "0".equals(app.peerConnectionClient().fps().blockingFirst())));
        // Another 1.5 s shows the video stays stopped, rather than reading zero only for a moment.
        Host.settle(1500);
        assertEquals("0", app.peerConnectionClient().fps().blockingFirst());
        assertTrue("the link stays for the other screens", app.peerConnectionClient().apiAvailable().blockingFirst());

        dashboard.findViewById(R.id.dashboard_monitor).performClick();
        assertTrue("the video is back", until(() -> !"0".equals(app.peerConnectionClient().fps().blockingFirst())));
    }

    @Test
    public void theMonitorsMusicButtonOpensTheLullabiesAndOnePlaysOnTheCamera() {
        dashboard.findViewById(R.id.button_playlist).performClick();
        PlaylistActivity playlist = open(PlaylistActivity.class).get();
        assertTrue("the camera's songs are listed", until(() -> row(playlist, R.id.recycler_music, "White Noise") != null));
        row(playlist, R.id.recycler_music, "White Noise").performClick();
        // The camera's playlist state reports the selected song, which must become the one tapped.
        assertTrue("the camera plays it", until(() -> "White Noise".equals(app.peerConnectionClient().playlist().blockingFirst().selectedSong.title)));
    }

    @Test
    public void theCamerasGeneralSettingsAreShownAndChanged() {
        ActivityController<GeneralSettingsActivity> settings = fromSettingsTab(R.id.view_general, GeneralSettingsActivity.class);
        SwitchCompat led = settings.get().findViewById(R.id.switch_led);
        RadioButton irAuto = settings.get().findViewById(R.id.radio_night_vision_auto);
        SeekBar brightness = settings.get().findViewById(R.id.seekbar_brightness);
        // the camera's LED on, night vision auto, brightness 0.75 (the bar's log scale: 93)
        assertTrue("the camera's values are shown", until(() -> led.isEnabled() && led.isChecked()
                && irAuto.isChecked() && brightness.getProgress() == 93));
        // The brightness drag, the night vision choice and the LED tap are each made on the open
        // screen.
        drag(brightness, 50);
        settings.get().findViewById(R.id.radio_night_vision_off).performClick();
        led.performClick();
        // The looper runs 500 ms so the change handlers finish before the screen is destroyed.
        Host.settle(500);
        // The screen is destroyed and reopened from the tab, so the values checked are read afresh
        // rather than left in the old views.
        settings.pause().stop().destroy();

        GeneralSettingsActivity again = fromSettingsTab(R.id.view_general, GeneralSettingsActivity.class).get();
        SwitchCompat ledAgain = again.findViewById(R.id.switch_led);
        RadioButton irOff = again.findViewById(R.id.radio_night_vision_off);
        SeekBar brightnessAgain = again.findViewById(R.id.seekbar_brightness);
        // A difference of one is accepted, so progress from 49 to 51 passes after the value has
        // gone to the camera and back.
        assertTrue("the camera took the changes", until(() -> ledAgain.isEnabled() && !ledAgain.isChecked()
                && irOff.isChecked() && Math.abs(brightnessAgain.getProgress() - 50) <= 1));
    }

    @Test
    public void theCamerasSoundSensitivityIsShownAndChanged() {
        ActivityController<NotificationSettingsActivity> settings = fromSettingsTab(R.id.view_notifications, NotificationSettingsActivity.class);
        View row = settings.get().findViewById(R.id.view_sound_sensitivity);
        SeekBar sound = settings.get().findViewById(R.id.seekbar_sound);
        // the camera's sensitivity 5, on the zero-based bar
        assertTrue("the camera's sensitivity is shown", until(() -> row.getVisibility() == View.VISIBLE
                && sound.isEnabled() && sound.getProgress() == 4));
        // Progress on the zero-based bar is sensitivity minus one: the camera's 5 showed as 4
        // above, and progress 1 here is sensitivity 2.
        drag(sound, 1);
        Host.settle(500);
        settings.pause().stop().destroy();

        SeekBar again = fromSettingsTab(R.id.view_notifications, NotificationSettingsActivity.class).get().findViewById(R.id.seekbar_sound);
        assertTrue("the camera took sensitivity 2", until(() -> again.isEnabled() && again.getProgress() == 1));
    }

    @Test
    public void deviceAccessSendsItsCodeWithTheMessagingApp() throws Exception {
        fromSettingsTab(R.id.view_device, DeviceDetailActivity.class).get().findViewById(R.id.view_device_access).performClick();
        DeviceAccessActivity access = open(DeviceAccessActivity.class).get();
        TextView code = access.findViewById(R.id.text_code);
        // The code comes from the camera and must be exactly six digits.
        assertTrue("the camera's code is shown", until(() -> code.getText().toString().matches("\\d{6}")));
        // no messaging app on the phone: nothing opens
        access.findViewById(R.id.button_send).performClick();
        Host.settle(300);
        // With nothing to handle the send intent, no activity start is recorded.
        assertNull(shadowOf(app).getNextStartedActivity());

        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "com.example.messages";
        messages.activityInfo.name = "com.example.messages.Compose";
        // Registers an app that resolves a view intent with the smsto scheme, so the send button
        // now has a target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:")), messages);
        access.findViewById(R.id.button_send).performClick();
        // next polls up to 150 looper runs, so the start is found even if it is posted late.
        Intent sms = next();
        assertNotNull("the messaging app was not opened", sms);
        assertEquals("smsto:", sms.getDataString());
        // The message body must end with a colon, a space and the code shown on screen.
        assertTrue(sms.getStringExtra("sms_body").endsWith(": " + code.getText()));
    }

    @Test
    public void theHelpCentresLogsSwitchTurnsLoggingOn() throws Exception {
        // The drawer row is found by its label text.
        row(dashboard, R.id.recycler_drawer, "Help Center").performClick();
        SwitchCompat logs = open(HelpCenterActivity.class).get().findViewById(R.id.switch_logs);
        assertFalse(logs.isChecked());
        logs.performClick();
        assertTrue("logging was turned on", until(() -> app.repository().getLogsEnabled()));
        assertTrue(logs.isChecked());
        // The setting must also be on the server, in the user's enableLogPerm.
        assertTrue("the server holds it", app.client().me().blockingGet().user.realmGet$settings().realmGet$enableLogPerm());
    }

    @Test
    public void aSharedUsersPhoneIsRefusedUntilItEntersTheOwnersCode() throws Exception {
        // the owner's code, from her Device access screen
        fromSettingsTab(R.id.view_device, DeviceDetailActivity.class).get().findViewById(R.id.view_device_access).performClick();
        DeviceAccessActivity access = open(DeviceAccessActivity.class).get();
        // A new code is generated, and the poll below waits until it is displayed.
        access.findViewById(R.id.button_generate).performClick();
        TextView code = access.findViewById(R.id.text_code);
        assertTrue("the camera's code is shown", until(() -> code.getText().toString().matches("\\d{6}")));

        // she invites Bob and logs out; on the phone, Bob signs in and takes the invitation
        app.client().addDeviceUsers(CAMERA, new DeviceUserRequest("bob@example.com", null, "Grandparent", "full")).blockingGet();
        // The invitation is sent through the client directly with full access. Its id is read from
        // the server so the invited account can take it.
        String invitation = cloud.lastInvitationId();
        row(dashboard, R.id.recycler_drawer, "Log out").performClick();
        // Logging out clears the repository token.
        assertTrue(until(() -> app.repository().getToken() == null));
        Host.endSignedOut(home, cloud);
        // The empty loop drains every start recorded so far, such as the landing screen, so later
        // lookups see only new starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the landing screen
        }
        // This local home holds the intent returned by signing in and hides the home field from
        // here on.
        Intent home = PairedUser.signIn(app, "bob@example.com", "+15555550111");
        // Pairs through the invitation id instead of a pairing token.
        app.client().pairDevice(new DeviceRequest(null, invitation)).blockingGet();
        DashboardActivity bobs = Robolectric.buildActivity(DashboardActivity.class, home).setup().get();

        // The invited account's dashboard must ask for the access code, and the live link stays
        // unavailable until the code is entered.
        assertTrue("the camera wants a code", until(() -> bobs.getSupportFragmentManager().findFragmentByTag("AccessCodeDialogFragment") != null));
        assertFalse(app.peerConnectionClient().apiAvailable().blockingFirst());
        DialogFragment prompt = (DialogFragment) bobs.getSupportFragmentManager().findFragmentByTag("AccessCodeDialogFragment");
        ((EditText) prompt.getDialog().findViewById(R.id.text_code)).setText(code.getText());
        // Entering the owner's code and tapping OK must start the video.
        prompt.getDialog().findViewById(R.id.button_ok).performClick();
        assertTrue("the video plays", until(() -> !"0".equals(app.peerConnectionClient().fps().blockingFirst())));
    }

    @Test
    public void theBabysProfileIsSavedToTheCamera() throws Exception {
        ActivityController<DeviceDetailActivity> detail = fromSettingsTab(R.id.view_device, DeviceDetailActivity.class);
        detail.get().findViewById(R.id.view_profile).performClick();
        AddYourBabyActivity baby = open(AddYourBabyActivity.class).get();
        EditText name = baby.findViewById(R.id.text_name);
        // Typing waits until the stored name has filled the form, so the values typed below come
        // after it.
        assertTrue("the form shows the stored baby", until(() -> name.length() > 0));
        name.setText("Noa");
        ((EditText) baby.findViewById(R.id.text_gender)).setText("male");
        pick(baby, "Father");
        baby.findViewById(R.id.button_next).performClick();

        assertTrue("the profile was saved", until(baby::isFinishing));
        // The screen must finish with RESULT_OK once the profile is saved.
        assertEquals(Activity.RESULT_OK, shadowOf(baby).getResultCode());
        // The server's device record must hold each typed value.
        assertEquals("Noa", app.client().device(CAMERA).blockingGet().device.subjectName);
        assertEquals("male", app.client().device(CAMERA).blockingGet().device.subjectGender);
        assertEquals("Father", app.client().device(CAMERA).blockingGet().device.subjectRelation);
    }

    @Test
    public void theInfoCentreOpensItsPageAndMarksTheNewsRead() throws Exception {
        // The server must have unread news for the device before the screen opens.
        assertTrue(app.client().notificationCount(CAMERA).blockingGet().unread_count > 0);
        shadowOf(dashboard).clickMenuItem(R.id.infocenter);
        InfocenterActivity infocentre = open(InfocenterActivity.class).get();
        WebView page = infocentre.findViewById(R.id.webview);
        assertTrue(until(() -> shadowOf(page).getLastLoadedUrl() != null));
        // The address must begin with the notifications path, this device's id and a token
        // parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://api.mikucare.com/notifications?deviceId=" + CAMERA + "&mikujwtToken="));
        // The \A delimiter makes next() return the whole page read through the URL as one token.
        try (Scanner html = new Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8")) {
            assertTrue(html.useDelimiter("\\A").next().contains("Safe sleep reminder for your Miku"));
        }
        // Opening the page must mark all news read on the server; the count is polled because this
        // happens asynchronously.
        assertTrue(until(() -> app.client().notificationCount(CAMERA).blockingGet().unread_count == 0));
    }

    @Test
    public void anAcceptedSharedUsersRelationAndAccessAreChanged() throws Exception {
        app.client().addDeviceUsers(CAMERA, new DeviceUserRequest("bob@example.com", null, "Grandparent", "live")).blockingGet();
        // The invitation is made and accepted on the server directly, so the user is listed as
        // accepted.
        cloud.acceptInvitation(cloud.lastInvitationId(), "bob@example.com");

        ActivityController<SharedUserSettingsActivity> users = fromSettingsTab(R.id.view_shared_users, SharedUserSettingsActivity.class);
        assertTrue(until(() -> row(users.get(), R.id.recycler, "bob@example.com") != null));
        row(users.get(), R.id.recycler, "bob@example.com").performClick();
        SharedUserDetailActivity detail = open(SharedUserDetailActivity.class).get();
        pick(detail, "Nanny");
        // each change is sent as it is made: the access after the relation has been saved, as a user's second tap
        assertTrue("the relation was saved", until(() -> "Nanny".equals(sharedUser("bob@example.com").subjectRelation)));
        // The access level is tapped only after the relation change has reached the server.
        detail.findViewById(R.id.radio_access_full).performClick();

        assertTrue("the access level was saved", until(() -> "full".equals(sharedUser("bob@example.com").accessLevel)));
        // After the access change, the relation is still the new one on the server and on screen.
        assertEquals("Nanny", sharedUser("bob@example.com").subjectRelation);
        assertEquals("Nanny", ((TextView) detail.findViewById(R.id.text_relation)).getText().toString());
    }

    @Test
    public void theOwnerRemovesTheCamera() throws Exception {
        DeviceDetailActivity detail = fromSettingsTab(R.id.view_device, DeviceDetailActivity.class).get();
        detail.findViewById(R.id.view_remove_device).performClick();
        confirm(detail, "RemoveDeviceDialog");

        assertTrue("the screen closed", until(detail::isFinishing));
        // The server, the repository's current device, its device list and the live link must all
        // show the camera gone.
        assertTrue(app.client().devices().blockingGet().devices.isEmpty());
        assertNull(app.repository().getCurrentDeviceId());
        assertTrue(app.repository().devices().blockingFirst().isEmpty());
        assertFalse("the live link was closed", app.peerConnectionClient().apiAvailable().blockingFirst());
    }

    @Test
    public void theCribRegionDrawnIsSentToTheCamera() throws Exception {
        DeviceDetailActivity detail = fromSettingsTab(R.id.view_device, DeviceDetailActivity.class).get();
        View positioningRow = detail.findViewById(R.id.view_device_positioning);
        // The positioning row becomes visible only later, so it is polled.
        assertTrue(until(() -> positioningRow.getVisibility() == View.VISIBLE));
        positioningRow.performClick();
        DevicePositioningActivity positioning = open(DevicePositioningActivity.class).get();
        positioning.findViewById(R.id.button_position_camera).performClick();
        Host.settle(300);

        // the bottom-right corner dragged from 80% to 70% of the picture
        DrawView crib = positioning.findViewById(R.id.draw_view);
        // Drag points are view pixels taken from the laid-out size. For a 1000 × 800 view, the
        // drag goes down at (800, 640) and moves and lifts at (700, 560).
        int w = crib.getWidth();
        int h = crib.getHeight();
        assertTrue("the picture is laid out", w > 0 && h > 0);
        touch(crib, MotionEvent.ACTION_DOWN, w * 0.8f, h * 0.8f);
        touch(crib, MotionEvent.ACTION_MOVE, w * 0.7f, h * 0.7f);
        touch(crib, MotionEvent.ACTION_UP, w * 0.7f, h * 0.7f);
        // The link must be up before Next, since the region is sent to the camera.
        assertTrue("the camera is live", until(() -> app.peerConnectionClient().apiAvailable().blockingFirst()));
        positioning.findViewById(R.id.button_next).performClick();

        assertTrue("the region was accepted", until(positioning::isFinishing));
        assertTrue(until(() -> camera.roi() != null));
        JsonObject roi = camera.roi().getAsJsonObject();
        // corner3 moves to 0.7 within 0.015, allowing for pixel rounding of the touches. corner1
        // and corner4 keep their x within 0.001, so only the dragged corner moved.
        assertEquals(0.7, roi.getAsJsonObject("corner3").get("x").getAsDouble(), 0.015);
        assertEquals(0.7, roi.getAsJsonObject("corner3").get("y").getAsDouble(), 0.015);
        assertEquals(0.2, roi.getAsJsonObject("corner1").get("x").getAsDouble(), 0.001);
        assertEquals(0.8, roi.getAsJsonObject("corner4").get("x").getAsDouble(), 0.001);
    }

    @Test
    public void theHelpScreensShowWhatTheirLinksOpen() throws Exception {
        // the monitor's panel as it shows when the camera sees no movement
        MonitorNoMovementFragment noMovement = MonitorNoMovementFragment.newInstance();
        // commitNow applies the replace at once, so getView() below is not null.
        dashboard.getSupportFragmentManager().beginTransaction().replace(R.id.view_container, noMovement).commitNow();
        noMovement.getView().findViewById(R.id.btn_info).performClick();
        NoMovementHelpActivity help = open(NoMovementHelpActivity.class).get();
        // texts collects the help screen's text, which must include the no-movement activity
        // string.
        assertTrue(texts(help.findViewById(android.R.id.content)).contains(app.getString(R.string.activity_no_movement)));

        CarePlusSubscribeActivity subscribe = Robolectric.buildActivity(CarePlusSubscribeActivity.class).setup().get();
        // The looper runs so the composed content is laid out before it is searched.
        Host.settle(300);
        // the video's thumbnail: the clickable image
        SemanticsNodeInteraction thumbnail = compose.onNode(FiltersKt.hasClickAction()
                .and(SemanticsMatcher.Companion.keyIsDefined(SemanticsProperties.INSTANCE.getRole()))
                .and(FiltersKt.hasContentDescription("", false, false)), false);
        // The thumbnail is scrolled into view before the click.
        ActionsKt.performScrollTo(thumbnail);
        ActionsKt.performClick(thumbnail);
        HelpVideoActivity video = open(HelpVideoActivity.class).get();
        // The video screen must carry the subscription screen's title.
        assertEquals(subscribe.getTitle().toString(), video.getTitle().toString());
        Player player = ((PlayerView) video.findViewById(R.id.video)).getPlayer();
        assertEquals("https://storage.vendorcloud.example/Care-ADA-1080P-LQ.mp4", player.getCurrentMediaItem().playbackProperties.uri.toString());
        // playWhenReady true means playback starts without a further tap.
        assertTrue(player.getPlayWhenReady());
    }

    // region what the user does

    /** The settings tab's row, and the screen it opens. */
    private <T extends Activity> ActivityController<T> fromSettingsTab(int row, Class<T> screen) {
        // The settings tab is clicked on every call, so this works whether or not it is already
        // shown. The row's click must start the given screen.
        dashboard.findViewById(R.id.dashboard_settings).performClick();
        Host.settle(300);
        dashboard.findViewById(row).performClick();
        return open(screen);
    }

    private Intent next() {
        // Up to 150 rounds, each settling 100 ms, so about 15 s of looper time before giving up
        // with null.
        for (int i = 0; i < 150; i++) {
            Host.settle(100);
            // Each intent returned is removed from the recorded starts, so every call yields the
            // next one.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = next();
        assertNotNull(screen.getSimpleName() + " was not opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The activity is built with the started intent, so its extras reach the screen.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Taps the screen's relation once its relations have arrived (the picker lists those it has), and picks the item. */
    private static void pick(Activity screen, String item) {
        // relationValues is a private list read by reflection, and the picker is opened only once
        // it has entries.
        assertTrue("the relations were fetched", until(() -> !((List<?>) ReflectionHelpers.getField(screen, "relationValues")).isEmpty()));
        screen.findViewById(R.id.text_relation).performClick();
        Host.settle(300);
        ListView items = null; // the picker, not a prompt that the dashboard behind raised meanwhile
        // Of the shown dialogs, the loop keeps the last AlertDialog that has a list view and skips
        // any without one.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            items = shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null ? ((AlertDialog) shown).getListView() : items;
        }
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared with equals against the label, so a match needs an item that is
            // the equal String.
            if (item.equals(items.getAdapter().getItem(i))) {
                // The position is passed as the row id too.
                items.performItemClick(null, i, i);
                Host.settle(200);
                return;
            }
        }
        throw new AssertionError("no " + item + " to pick");
    }

    private static void confirm(FragmentActivity activity, String tag) {
        // Settling first lets the dialog raised by the preceding tap be added.
        Host.settle(300);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " was not shown", dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(300);
    }

    /**
     * Reads the device's users from the server on each call and matches the email exactly, case
     * included; returns null when absent.
     */
    private SharedUser sharedUser(String email) {
        for (SharedUser user : app.client().deviceUsers(CAMERA).blockingGet().users) {
            if (email.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    /** The bar's thumb dragged to the progress and let go. */
    private static void drag(SeekBar bar, int progress) {
        // The screen's own listener is called around setProgress in the order a touch produces:
        // start tracking, move, stop tracking. Handlers tied to the end of a drag therefore run.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        Host.settle(200);
    }

    /**
     * Collects items list by list, in the order the ids are given and then in each adapter's
     * order. A list without an adapter adds nothing, and String.valueOf turns a null item into
     * "null".
     */
    private static List<String> shownIn(Activity activity, int... lists) {
        List<String> shown = new ArrayList<>();
        for (int id : lists) {
            ListView list = activity.findViewById(id);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                shown.add(String.valueOf(list.getAdapter().getItem(i)));
            }
        }
        return shown;
    }

    // endregion
}
