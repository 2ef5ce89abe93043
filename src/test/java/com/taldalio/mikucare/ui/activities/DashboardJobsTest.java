/*
 * Exercises the dashboard end to end under Robolectric. Each test signs in through LoginViewModel,
 * pairs a device with the server behind app.client() and opens DashboardActivity. It then drives
 * tabs, dialogs, pushes and the subscription flow, and checks the result on screen, in the
 * repository or in the server's stored state. The alarm services keep their subscription and last
 * event id in static fields, so freshAlarmServices clears and reinitialises them before every
 * test. The helpers share the controller and deviceId fields: pairedCamera sets deviceId,
 * dashboard sets controller, and notificationOfPush and serverState need both set first.
 */
package com.taldalio.mikucare.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.android.billingclient.api.BillingClient;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.fcm.MikuAlarmService;
import com.taldalio.mikucare.fcm.MikuCarePlusService;
import com.taldalio.mikucare.fcm.MikuFirebaseMessagingService;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.models.AlarmData;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.services.requests.DeviceSettingsRequest;
import com.taldalio.mikucare.ui.fragments.ActivityFragment;
import com.taldalio.mikucare.ui.fragments.AnalyticsFragment;
import com.taldalio.mikucare.ui.fragments.CarePlusFragment;
import com.taldalio.mikucare.ui.fragments.MonitorFragment;
import com.taldalio.mikucare.ui.fragments.SettingsFragment;
import com.taldalio.mikucare.ui.v2.careplussubscription.CarePlusSubscribeActivity;
import com.taldalio.mikucare.ui.v2.managesubscription.ManageSubscribeActivity;
import com.taldalio.mikucare.viewmodels.LoginViewModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.disposables.Disposable;

/** The dashboard's jobs, each from the dashboard of a signed-in user with a paired camera. */
public class DashboardJobsTest extends AppTest {

    /**
     * Controller of the dashboard opened by dashboard() or by the held-prompt test.
     * notificationOfPush pauses, stops and destroys it, so it must be built before that call.
     */
    private ActivityController<DashboardActivity> controller;
    /**
     * Id the server returned on pairing, used for server-state lookups, push data and repository
     * checks.
     */
    private String deviceId;

    /** The alarm pipelines live in statics: set up afresh for this application, as in a new process. */
    @Before
    public void freshAlarmServices() throws Exception {
        // Both services declare the same two static fields, read here by reflection. If either
        // field is renamed, getDeclaredField throws NoSuchFieldException and setup fails for every
        // test.
        for (Class<?> service : new Class<?>[]{MikuAlarmService.class, MikuCarePlusService.class}) {
            Field disposable = service.getDeclaredField("disposable");
            disposable.setAccessible(true);
            // A subscription left over from an earlier test is disposed before its reference is
            // dropped, so it stops receiving; nulling the field alone would leave it running.
            if (disposable.get(null) != null) {
                ((Disposable) disposable.get(null)).dispose();
            }
            disposable.set(null, null);
            Field lastEventId = service.getDeclaredField("lastEventId");
            lastEventId.setAccessible(true);
            // lastEventId is cleared as well, so an event id seen in an earlier test does not
            // carry into this one.
            lastEventId.set(null, null);
        }
        // init runs only after both fields are reset, so each service builds its pipeline from
        // empty state against this test's application.
        MikuAlarmService.init(app);
        MikuCarePlusService.init(app);
    }

    /** Signs in through the app's login and pairs the stand-in camera. */
    private void pairedCamera() throws Exception {
        // Registers the account that the login below uses, with the same email and password.
        AWSMobileClient.addUser("dana@example.com", "Secret123", "+15555550150", true, false);
        LoginViewModel login = new LoginViewModel(app);
        login.email("dana@example.com");
        login.password("Secret123");
        // login() finishes asynchronously; the repository token shows when it is done, and pairing
        // needs the signed-in client.
        login.login();
        await(() -> app.repository().getToken() != null);
        // Pairs with the server's pairing token and no invitation id. blockingGet waits for the
        // reply, so deviceId is set before this method returns.
        deviceId = app.client().pairDevice(new DeviceRequest(cloud.pairingToken(), null)).blockingGet().deviceId;
    }

    /** Signs in, pairs the stand-in camera and opens the dashboard. */
    private DashboardActivity dashboard() throws Exception {
        pairedCamera();
        // setup() takes the activity through create, start and resume. The dashboard then chooses
        // its current device itself, hence the wait for the paired id.
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        await(() -> deviceId.equals(app.repository().getCurrentDeviceId()));
        // the device's capabilities, as the device detail screen stores them
        app.repository().setDeviceCapabilities(deviceId, app.client().getDeviceCapabilities(deviceId).blockingGet());
        // Lets the looper handle the work posted by the steps above before the activity is
        // returned.
        Host.settle(300);
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once before any waiting, so a condition that already holds
        // returns without settling.
        boolean held = condition.getAsBoolean();
        for (int i = 0; i < 400 && !held; i++) {
            Host.settle(50);
            // The latch is never counted down, so this call always times out and acts as a 50 ms
            // sleep.
            new CountDownLatch(1).await(50, TimeUnit.MILLISECONDS); // background work takes real time
            held = condition.getAsBoolean();
        }
        // After 400 failed rounds the test fails here with this message instead of hanging.
        assertTrue("waited in vain", held);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next recorded
     * start, and any earlier start not yet read comes back first.
     */
    private Intent nextStarted() throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Server records of the given kind for the paired device; deviceId must already be set by
     * pairedCamera.
     */
    private Collection<?> serverState(String name) {
        return Host.serverState(cloud, deviceId, name);
    }

    /**
     * Each tab's screen is shown in R.id.view_container, so this is the fragment of the current
     * tab.
     */
    private static Fragment shown(DashboardActivity dashboard) {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.view_container);
    }

    /**
     * Fails unless the tagged fragment exists and its dialog is showing, so callers can use
     * getDialog() directly.
     */
    private static DialogFragment dialog(DashboardActivity dashboard, String tag) {
        DialogFragment dialog = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * The push handled by the app's messaging service while another screen of the app is in front
     * of the dashboard, and the intent of the notification posted by the service it starts.
     */
    private Intent notificationOfPush(Class<? extends Service> service, String... data) throws Exception {
        // Pausing, stopping and saving state puts the dashboard in the background, as when another
        // screen covers it, before the push arrives.
        controller.pause().stop().saveInstanceState(new Bundle());
        Map<String, String> push = new HashMap<>();
        // data holds keys and values alternately, so its length must be even. For example ("page",
        // "trends", "id", "12") gives {page=trends, id=12}; an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            push.put(data[i], data[i + 1]);
        }
        Robolectric.setupService(MikuFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        Intent[] start = new Intent[1];
        // getNextStartedService removes each intent it returns, so starts of other services are
        // skipped until one for the expected class appears.
        await(() -> (start[0] = shadowOf(app).getNextStartedService()) != null
                && start[0].getComponent().getClassName().equals(service.getName()));
        // The service is built with the intent it was started with, then created and given one
        // start command (flags 0, start id 1). The notification checked is the one it posted on
        // going to the foreground.
        Notification notification = shadowOf(Robolectric.buildService(service, start[0]).create().startCommand(0, 1).get())
                .getLastForegroundNotification();
        assertNotNull("no notification", notification);
        controller.stop().destroy(); // its intent clears the task
        // The intent saved in the notification's PendingIntent is what tapping it would launch;
        // callers start a new dashboard from it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The user's purchase of a plan for the device, registered by the subscription screen. */
    private void subscribe(DashboardActivity dashboard) throws Exception {
        // With no plan yet, the page launched must be the plan offer. Its intent is consumed here,
        // so later nextStarted calls see only starts after it.
        dashboard.launchSubscriptionPage(null);
        Intent page = nextStarted();
        assertEquals(CarePlusSubscribeActivity.class.getName(), page.getComponent().getClassName());
        Robolectric.buildActivity(CarePlusSubscribeActivity.class, page).setup();
        // The purchase is tied to the signed-in user and the paired device. The wait ends once the
        // repository's current device shows "vitals" as its display.
        BillingClient.addTestPurchase(app, "miku_care_30_monthly", app.repository().getCurrentUserId(), deviceId);
        await(() -> "vitals".equals(app.repository().getCurrentDevice().realmGet$vitalsDisplay()));
    }

    @Test
    public void eachTabShowsItsScreen() throws Exception {
        DashboardActivity dashboard = dashboard();
        assertEquals(MonitorFragment.class, shown(dashboard).getClass());
        // The two arrays are paired by index. The list ends on the monitor tab, so the return to
        // the first screen is checked too.
        int[] tabs = {R.id.dashboard_analytics, R.id.dashboard_care, R.id.dashboard_activity, R.id.dashboard_settings, R.id.dashboard_monitor};
        Class<?>[] screens = {AnalyticsFragment.class, CarePlusFragment.class, ActivityFragment.class, SettingsFragment.class, MonitorFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            View tab = dashboard.findViewById(tabs[i]);
            // The tab's resource entry name is the failure message, naming whichever tab is not
            // visible.
            assertTrue(dashboard.getResources().getResourceEntryName(tabs[i]), tab.isShown());
            tab.performClick();
            Host.settle(200);
            assertEquals(screens[i], shown(dashboard).getClass());
        }
    }

    @Test
    public void anAlarmPushOpensTheDashboardWithTheAlarmAndItsFeedbackReachesTheServer() throws Exception {
        DashboardActivity dashboard = dashboard();
        subscribe(dashboard);
        // alarms on, from the monitor's sheet
        dashboard.findViewById(R.id.button_more).performClick();
        Host.settle(200);
        dashboard.findViewById(R.id.switch_alarms).performClick();
        // The switch's effect is stored per device in the repository, polled until it turns on.
        await(() -> app.repository().getAlarmEnabledForDevice(deviceId));
        // the phone can play the app's alarm sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The push names the paired device and an event id. MikuAlarmService must be the service
        // started for it, and the intent returned is the one from its notification.
        Intent open = notificationOfPush(MikuAlarmService.class, "type", "no_movement", "requestcode", "alert",
                "deviceId", deviceId, "eventId", "41", "title", "No movement", "body", "Miku has not seen movement for 20 seconds.");

        // The dashboard is rebuilt from the notification's intent, as a tap would open it after
        // the old task was cleared.
        DashboardActivity opened = Robolectric.buildActivity(DashboardActivity.class, open).setup().get();
        Host.settle(500);
        DialogFragment alarm = dialog(opened, "AlarmDialog");
        assertEquals("No movement", ((TextView) alarm.getDialog().findViewById(R.id.text_title)).getText().toString());
        alarm.getDialog().findViewById(R.id.btn_stop_alarm).performClick();
        Host.settle(200);
        // Tapping stop moves the service's current alarm data to CONSUMED; blockingFirst reads its
        // latest value.
        assertEquals(AlarmData.State.CONSUMED, MikuAlarmService.getAlarmData().blockingFirst().getState());

        await(() -> opened.getSupportFragmentManager().findFragmentByTag("AlarmFeedbackReasonsDialog") != null);
        DialogFragment feedback = dialog(opened, "AlarmFeedbackReasonsDialog");
        // The item at position 1 is picked; the assertion below shows the server stores it with
        // reasonId "2".
        shadowOf((ListView) feedback.getDialog().findViewById(R.id.lv_reasons)).performItemClick(1);
        feedback.getDialog().findViewById(R.id.btn_done).performClick();
        // Feedback reaches the server asynchronously. A count of exactly one means the done tap
        // sent it once.
        await(() -> serverState("feedback").size() == 1);
        assertEquals("2", ((JsonObject) serverState("feedback").iterator().next()).get("reasonId").getAsString());
    }

    @Test
    public void theBackgroundAudioNoticeShowsItsInfoOnceEvenAfterARotation() throws Exception {
        dashboard();
        controller.pause().stop(); // the app goes to the background and posts the notice
        Host.settle(1000); // the process is seen to stop once its last screen has paused a while
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is looked up by the application's NOTIFICATION_ID and polled for, since it is
        // posted only after the app is seen to stop.
        await(() -> shadowOf(notifications).getNotification(MikuApplication.NOTIFICATION_ID) != null);
        Intent open = shadowOf(shadowOf(notifications).getNotification(MikuApplication.NOTIFICATION_ID).contentIntent).getSavedIntent();
        controller.destroy(); // its intent clears the task

        ActivityController<DashboardActivity> opened = Robolectric.buildActivity(DashboardActivity.class, open).setup();
        Host.settle(300);
        // On the first open from the notice, audioInfo must find the info.
        assertNotNull("the notice's info is shown", audioInfo(opened.get()));
        opened.recreate(); // the phone is turned
        Host.settle(300);
        // Switching to settings and back makes the monitor screen anew, so a new monitor that
        // showed the info again is caught below.
        opened.get().findViewById(R.id.dashboard_settings).performClick();
        Host.settle(200);
        opened.get().findViewById(R.id.dashboard_monitor).performClick();
        Host.settle(300);
        assertNull("the info is shown again", audioInfo(opened.get()));
    }

    /**
     * The monitor's child fragment holding the info, under either of its two tags; null when
     * neither is shown. The shown fragment must be the monitor.
     */
    private static Fragment audioInfo(DashboardActivity dashboard) {
        Fragment monitor = shown(dashboard);
        Fragment noAudio = monitor.getChildFragmentManager().findFragmentByTag("NoAudio");
        return noAudio != null ? noAudio : monitor.getChildFragmentManager().findFragmentByTag("ForegroundAudio");
    }

    @Test
    public void aDueHealthSurveyIsAskedAndItsNoSubmitted() throws Exception {
        DashboardActivity dashboard = dashboard();
        // The survey prompt appears with no user action once the dashboard is open, so it is
        // polled for.
        await(() -> dashboard.getSupportFragmentManager().findFragmentByTag("HealthSurveyPromptDialogFragment") != null);
        dialog(dashboard, "HealthSurveyPromptDialogFragment").getDialog().findViewById(R.id.btn_no).performClick();
        await(() -> serverState("surveys").size() == 1);
        // initialResponse of the one stored survey records the no answer.
        assertEquals("no", ((JsonObject) serverState("surveys").iterator().next()).get("initialResponse").getAsString());
    }

    @Test
    public void aPromptRaisedWhileAnotherScreenIsOnTopShowsWhenTheDashboardResumes() throws Exception {
        pairedCamera();
        // another screen covers the dashboard before the Care+ service says the survey is due (the servers answer after that)
        synchronized (cloud) {
            // The dashboard is built and backgrounded while this thread holds cloud's lock. The
            // whole chain therefore finishes before any code synchronized on cloud can run.
            controller = Robolectric.buildActivity(DashboardActivity.class).setup().pause().stop().saveInstanceState(new Bundle());
        }
        await(() -> deviceId.equals(app.repository().getCurrentDeviceId()));
        // heldPrompts is a private list read by reflection. A non-empty list means the survey
        // prompt was raised while the dashboard was stopped and kept back.
        await(() -> !((List<?>) ReflectionHelpers.getField(controller.get(), "heldPrompts")).isEmpty());
        // Kept back means not shown: no prompt fragment is added while the activity is stopped.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("HealthSurveyPromptDialogFragment"));

        // Starting and resuming the activity is what lets the held prompt be shown.
        controller.start().resume();
        Host.settle(300);
        dialog(controller.get(), "HealthSurveyPromptDialogFragment");
    }

    @Test
    public void theSubscriptionPageOffersPlansUntilOneIsBoughtThenManagesIt() throws Exception {
        DashboardActivity dashboard = dashboard();
        subscribe(dashboard); // the unpaid device goes to the plans
        // After the purchase, the same call must open the manage page. subscribe already consumed
        // the first start, so the next one read is this one.
        dashboard.launchSubscriptionPage(null);
        assertEquals(ManageSubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theCarePlusTabLoadsThePortalSignedInWithCognito() throws Exception {
        DashboardActivity dashboard = dashboard();
        dashboard.findViewById(R.id.dashboard_care).performClick();
        Host.settle(200);
        WebView web = shown(dashboard).requireView().findViewById(R.id.webview);
        // The web view loads its address asynchronously, so the last loaded URL is polled.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // the portal's host, as the device's capabilities name it (the Care+ environment is AUTO unless changed)
        String token = app.cognitoToken().blockingFirst();
        // The device id and the app's current token must be the first parameters, and the trailing
        // & requires more parameters after them.
        assertTrue(url, url.startsWith("https://portal.example?deviceId=" + deviceId + "&mikujwtToken=" + token + "&"));
    }

    @Test
    public void theActivityTabListsTheCamerasClipsAndPlaysThem() throws Exception {
        DashboardActivity dashboard = dashboard();
        subscribe(dashboard);
        dashboard.findViewById(R.id.dashboard_activity).performClick();
        Host.settle(300);
        View tab = shown(dashboard).requireView();
        RecyclerView clips = tab.findViewById(R.id.recycler);
        // the clips of the plan's 30 days that are over by now
        await(() -> clips.getAdapter() != null && clips.getAdapter().getItemCount() >= 3);
        // The tab's player must get the first clip ready to play.
        Player player = ((PlayerView) tab.findViewById(R.id.video)).getPlayer();
        await(() -> player.getPlaybackState() == Player.STATE_READY);
        // Duration is in milliseconds, so 9000 is 9 seconds.
        assertTrue(player.getDuration() >= 9000);
    }

    @Test
    public void aCarePlusPushOpensTheDashboardOnTheCarePlusTab() throws Exception {
        dashboard();
        // The subject name is set on the server, so the portal page shown later can include it.
        DeviceSettingsRequest baby = new DeviceSettingsRequest();
        baby.subjectName = "Noa";
        app.client().updateDeviceSettings(deviceId, baby).blockingGet();
        // The push's page and id are later carried into the portal address.
        Intent open = notificationOfPush(MikuCarePlusService.class, "type", "careplus", "deviceId", deviceId,
                "id", "12", "page", "trends", "popupTitle", "Sleep trend");
        DashboardActivity opened = Robolectric.buildActivity(DashboardActivity.class, open).setup().get();
        Host.settle(300);
        // The notification opens the dashboard directly on the CarePlus tab rather than the
        // monitor.
        assertEquals(CarePlusFragment.class, shown(opened).getClass());

        // the alert's button opens the portal's page for it
        await(() -> opened.getSupportFragmentManager().findFragmentByTag("CarePlusAlarmDialog") != null);
        ((AlertDialog) dialog(opened, "CarePlusAlarmDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(300);
        WebView web = shown(opened).requireView().findViewById(R.id.webview);
        // The URL must hold the push's page and id as adjacent parameters, with & on both sides.
        await(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().contains("&page=trends&id=12&"));
        try (Scanner html = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // page as one token.
            assertTrue(html.useDelimiter("\\A").next().contains("Care+ for Noa: page trends, item 12"));
        }
    }
}
