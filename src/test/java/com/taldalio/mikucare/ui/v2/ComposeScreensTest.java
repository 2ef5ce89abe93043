/*
 * Drives each Compose-based screen in Robolectric after signing in and pairing a camera through
 * the app's own client, then waits for text the screen loaded and checks what a tap changed: the
 * plan the server reports, the intent started next, a toast, a saved image or a plain view's text.
 * Every test calls a signedInWithCamera overload first, which fills the shared dashboard and
 * deviceId fields that later steps use. Waiting is done by bounded polling with Host.settle,
 * ending in an assertion, so a screen that never shows the text fails instead of hanging.
 * Purchases are completed by userPays, which reads the buy request from the screen's view model by
 * reflection and records a matching test purchase.
 */
package com.taldalio.mikucare.ui.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.TextActionsKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.services.MikuDeviceClient;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.services.requests.DeviceSettingsRequest;
import com.taldalio.mikucare.services.requests.RegisterDeviceRequest;
import com.taldalio.mikucare.stubs.camera.StandInCamera;
import com.taldalio.mikucare.ui.activities.DashboardActivity;
import com.taldalio.mikucare.ui.activities.DebugActivity;
import com.taldalio.mikucare.ui.activities.HelpCenterActivity;
import com.taldalio.mikucare.ui.v2.billing.BillingViewModel;
import com.taldalio.mikucare.ui.v2.cancelmembership.CancelMembershipActivity;
import com.taldalio.mikucare.ui.v2.careplussubscription.CarePlusSubscribeActivity;
import com.taldalio.mikucare.ui.v2.historicalsession.HistoricalSessionFragment;
import com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession.AnalyticsActivityV2;
import com.taldalio.mikucare.ui.v2.managesubscription.ManageSubscribeActivity;
import com.taldalio.mikucare.ui.v2.monitor.MonitorFragmentV2;
import com.taldalio.mikucare.ui.v2.subscriptiondetail.SubscriptionDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The Compose screens, each started as the app starts it for a signed-in owner of the stand-in
 * camera: what the view model fetched from the stand-ins is on screen, and a tap reaches the view
 * model, whose work the stand-ins then show.
 */
public class ComposeScreensTest extends AppTest {

    /**
     * Stored as the device's subject name in signedInWithCamera; screens show it, and the cancel
     * screen embeds it in its instructions.
     */
    private static final String BABY = "Mia";
    /**
     * Description text of the unlimited plan; tapping it selects that plan before the confirm
     * button is pressed.
     */
    private static final String UNLIMITED = "Sleep history, wellness insights and unlimited activity videos.";

    /**
     * The empty rule launches no activity itself; activities come from Robolectric in start and
     * showTab, and the rule only finds, waits on and acts on their Compose nodes.
     */
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Set by signedInWithCamera; showTab, the drawer tap and the tab clicks all act on this
     * instance.
     */
    private DashboardActivity dashboard;
    /**
     * The paired camera's id, read back from the server after pairing and used for every settings,
     * subscription and session call.
     */
    private String deviceId;

    @Test
    public void subscriptionBuysThePlanTheUserPicks() throws Exception {
        signedInWithCamera();
        CarePlusSubscribeActivity screen = start(CarePlusSubscribeActivity.class, new Intent(app, CarePlusSubscribeActivity.class));
        await(BABY);
        await("$9.99");
        await("$14.99");

        // Picking unlimited first means the purchase and the server's active plan must both become
        // the unlimited monthly plan.
        click(UNLIMITED);
        click("SELECT PLAN");
        userPays(screen);
        // Host.until polls the condition, so the screen gets time to finish after the purchase
        // lands.
        assertTrue("the screen did not close after the purchase", Host.until(screen::isFinishing));
        assertEquals("miku_care_unlimited_monthly", activePlan());
    }

    @Test
    public void manageSubscriptionChangesTheCurrentPlan() throws Exception {
        signedInWithCamera();
        subscribed("miku_care_30_monthly");
        ManageSubscribeActivity screen = start(ManageSubscribeActivity.class, new Intent(app, ManageSubscribeActivity.class));
        await(BABY);
        await("Membership + Video + 30 days of video");
        await("ACTIVE");
        await("$14.99");
        // With the 30 plan active, its $9.99 price is not listed as an offer; after the switch the
        // prices flip, so $9.99 appears and $14.99 goes.
        assertFalse("the current plan is offered again", has("$9.99"));

        click(UNLIMITED);
        click("Select");
        userPays(screen);
        await("$9.99");
        assertFalse("the new plan is still offered", has("$14.99"));
        assertEquals("miku_care_unlimited_monthly", activePlan());
    }

    @Test
    public void theHelpCentresMembershipRowShowsThePaymentAndSwitchesToYearly() throws Exception {
        signedInWithCamera();
        subscribed("miku_care_basic_monthly");
        // Clears intents started while the dashboard was set up, so the next Host.nextStarted
        // returns what the Help Center row opened.
        drainStarted();
        Host.row(dashboard, R.id.recycler_drawer, "Help Center").performClick();
        Activity help = start(HelpCenterActivity.class, Host.nextStarted(app));
        help.findViewById(R.id.manage_miku_management).performClick();
        Intent manage = Host.nextStarted(app);
        // Checks the row's target before starting that same intent, so the screen gets whatever
        // extras the help centre put in it.
        assertEquals(ManageSubscribeActivity.class.getName(), manage.getComponent().getClassName());
        ManageSubscribeActivity screen = start(ManageSubscribeActivity.class, manage);
        await("$4.99 / month");

        click("Switch to Yearly and Save $10");
        userPays(screen);
        // Yearly basic is $49.99 and twelve monthly payments are $59.88, which the offer text
        // rounds to saving $10; once yearly is active the offer disappears.
        await("$49.99 / year");
        assertFalse(has("Switch to Yearly and Save $10"));
        assertEquals("miku_care_basic_yearly", activePlan());
    }

    @Test
    public void subscriptionDetailShowsThePlanAndUpgrades() throws Exception {
        signedInWithCamera();
        subscribed("miku_care_30_monthly");
        SubscriptionDetailActivity screen = start(SubscriptionDetailActivity.class, new Intent(app, SubscriptionDetailActivity.class));
        await("Care+ 30");
        await("$9.99");
        await("Switch to Yearly Save $20");
        await("ACTIVE");

        // On the 30 plan the upgrade action buys unlimited, so the heading and price change to the
        // unlimited plan's.
        click("How to upgrade");
        userPays(screen);
        await("Care+ Unlimited");
        await("$14.99");
        assertFalse(has("How to upgrade"));
        assertEquals("miku_care_unlimited_monthly", activePlan());
    }

    @Test
    public void cancelMembershipLeadsToThePlayStoreSubscription() throws Exception {
        signedInWithCamera();
        subscribed("miku_care_30_monthly");
        start(CancelMembershipActivity.class, new Intent(app, CancelMembershipActivity.class));
        // The expected text must match exactly, including the line break and the typographic
        // apostrophe.
        await("Canceling Miku Membership?\nTo confirm, you’ll lose access to:");

        click("Continue Canceling");
        await("Too expensive");
        click("Too expensive");
        // onNode expects exactly one match, so this relies on the reason screen having a single
        // editable field, which takes the free-text reason.
        TextActionsKt.performTextInput(compose.onNode(FiltersKt.hasSetTextAction(), false), "We moved to a bigger crib monitor");
        click("Continue Canceling");
        await("Please tap the link below and select subscription called “Miku Care 30” in order to cancel " + BABY + "'s subscription");
        // Cleared right before Confirm so the next started intent is the store page and not an
        // earlier screen.
        drainStarted();
        click("Confirm");
        Intent store = Host.nextStarted(app);
        assertNotNull("no Play Store page opened", store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is addressed to the subscription of the plan bought in subscribed and to
        // the app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?product=miku_care_30_monthly&package=com.taldalio.mikucare",
                store.getDataString());
        // Reads what the cloud recorded for this device; the chosen reason arrives as the
        // one-element array [1] and the typed text as cancelReasonOther.
        JsonObject reasons = (JsonObject) Host.serverState(cloud, deviceId, "cancelReasons").iterator().next();
        assertEquals("[1]", reasons.get("cancelReasons").toString());
        assertEquals("We moved to a bigger crib monitor", reasons.get("cancelReasonOther").getAsString());
    }

    @Test
    public void historicalSessionsListTheDaysSessionsAndOpenOne() throws Exception {
        signedInWithCamera();
        HistoricalSessionFragment fragment = showTab(HistoricalSessionFragment.Companion.newInstance());
        // yesterday, in the header's calendar: the night that ended then is over whatever the hour
        RecyclerView calendar = fragment.requireView().findViewById(R.id.recycler_calendar);
        // Tapping the first calendar cell loads that day's sessions into the Compose list below.
        calendar.findViewHolderForAdapterPosition(0).itemView.performClick();
        await("8:05 PM - 6:05 AM");

        drainStarted();
        // Tapping the listed session must start the detail screen with the same device and session
        // 100; getIntExtra defaults to 0, so a missing extra fails the check.
        click("8:05 PM - 6:05 AM");
        Intent detail = Host.nextStarted(app);
        assertNotNull("the session did not open", detail);
        assertEquals(AnalyticsActivityV2.class.getName(), detail.getComponent().getClassName());
        assertEquals(deviceId, detail.getStringExtra(AnalyticsActivityV2.INTENT_KEY_DEVICE_ID));
        assertEquals(100, detail.getIntExtra(AnalyticsActivityV2.INTENT_KEY_SESSION_ID, 0));
    }

    @Test
    public void detailedSessionShowsTheSessionAndSwitchesReading() throws Exception {
        signedInWithCamera();
        // as the historical sessions open one
        Intent intent = new Intent(app, AnalyticsActivityV2.class)
                .putExtra(AnalyticsActivityV2.INTENT_KEY_DEVICE_ID, deviceId)
                .putExtra(AnalyticsActivityV2.INTENT_KEY_SESSION_ID, 100);
        AnalyticsActivityV2 screen = start(AnalyticsActivityV2.class, intent);
        await("8:05 PM - 6:05 AM");
        // The Compose header and the plain TextViews load separately, so each is awaited on its
        // own.
        await("84%");
        TextView value = screen.findViewById(R.id.text_current_value_v2);
        TextView metric = screen.findViewById(R.id.text_current_value_metric_v2);
        awaitText(value, "31");
        assertEquals("bpm", metric.getText().toString());

        // The temperature button switches both the value and its unit, so each reading's value and
        // unit change together.
        screen.findViewById(R.id.button_temperature).performClick();
        awaitText(value, "72");
        assertEquals("°F", metric.getText().toString());
    }

    @Test
    public void detailedSessionReadsEachMinuteOnceAndFollowsTheChartPastMidnight() throws Exception {
        signedInWithCamera();
        // the camera also reported music every ten seconds just before the night, and a faster breath after midnight
        JsonArray readings = ((JsonObject) field(cloud, "data")).getAsJsonArray("analytics");
        // Ten-second samples from 20:01 to 20:02 give six records inside one minute, all with
        // sound 40 and soundState 1.
        readings.add(reading(-2, "20:01", "20:02", 10, 31, 40, 1));
        // One-minute samples from 00:30 to 04:00 with 35 bpm and no sound, later than the existing
        // 31 bpm readings.
        readings.add(reading(-1, "00:30", "04:00", 60, 35, 0, 0));
        Intent intent = new Intent(app, AnalyticsActivityV2.class)
                .putExtra(AnalyticsActivityV2.INTENT_KEY_DEVICE_ID, deviceId)
                .putExtra(AnalyticsActivityV2.INTENT_KEY_SESSION_ID, 100);
        AnalyticsActivityV2 screen = start(AnalyticsActivityV2.class, intent);
        TextView value = screen.findViewById(R.id.text_current_value_v2);
        awaitText(value, "31");
        screen.findViewById(R.id.button_sound).performClick();
        // 20:00 to 20:08: a minute of music at 40 and a quiet one
        awaitText(value, "20");

        screen.findViewById(R.id.button_breathing).performClick();
        awaitText(value, "31");
        // dragged to about two at night
        BarChart chart = screen.findViewById(R.id.chart_value_v2);
        // The listener callbacks are called by hand in the order a real drag produces them: start,
        // translate, end.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        chart.getOnChartGestureListener().onChartGestureStart(touch, ChartTouchListener.ChartGesture.DRAG);
        // With x counted in minutes, 6 * 60 moves the window 360 minutes right, so a view starting
        // near 20:00 now starts near 02:00.
        chart.moveViewToX(chart.getLowestVisibleX() + 6 * 60);
        chart.getOnChartGestureListener().onChartTranslate(touch, -100, 0);
        chart.getOnChartGestureListener().onChartGestureEnd(touch, ChartTouchListener.ChartGesture.DRAG);
        // After the drag ends, the current value follows the chart to the 35 bpm readings recorded
        // after midnight.
        awaitText(value, "35");
    }

    /**
     * Builds one analytics record in the cloud's format: day and the from/to times place it, every
     * is the sample spacing in seconds, bpm and sound vary per test, and temperature, humidity and
     * light are fixed.
     */
    private JsonObject reading(int day, String from, String to, int every, int bpm, int sound, int soundState) {
        JsonObject reading = new JsonObject();
        reading.addProperty("device", deviceId);
        reading.addProperty("day", day);
        reading.addProperty("from", from);
        reading.addProperty("to", to);
        reading.addProperty("every", every);
        reading.addProperty("state", "breathing");
        reading.addProperty("bpm", bpm);
        reading.addProperty("temp", 22.1);
        reading.addProperty("humid", 45);
        reading.addProperty("pctLux", 2);
        reading.addProperty("avgSound", sound);
        reading.addProperty("soundState", soundState);
        return reading;
    }

    @Test
    public void liveSessionShowsTheBabyAndTogglesAlarms() throws Exception {
        signedInWithCamera();
        showTab(MonitorFragmentV2.newInstance());
        await(BABY + " is");
        await("Alarms Off");

        // The toggle must reach the server, so the assertion reads the notification settings back
        // through the client instead of the screen.
        click("Alarms Off");
        await("Alarms On");
        assertTrue(app.client().getNotificationSettings(deviceId, "me").blockingGet().notificationSettings.alarmTone);
    }

    @Test
    public void theLiveVideoIsSavedAsAScreenshot() throws Exception {
        // the camera joins the home Wi-Fi through its access point
        new MikuDeviceClient("https://10.0.0.169:3857/", 10, null).setWifiNetwork(Map.of("ssid", "MikuHome", "pass", "homepass1")).blockingGet();
        // Try-with-resources stops the camera once video has arrived; the later steps use the
        // already recorded frame time.
        try (StandInCamera camera = StandInCamera.start("miku-c0a80117", null)) {
            signedInWithCamera();
            showTab(MonitorFragmentV2.newInstance());
            await("Talk");
            // Polls up to 200 times, 50 ms apart, until the peer connection reports a first frame.
            for (int i = 0; i < 200 && app.peerConnectionClient().lastFrameTime().blockingFirst().value == null; i++) {
                Host.settle(50);
            }
        }
        assertNotNull("no video from the camera", app.peerConnectionClient().lastFrameTime().blockingFirst().value);
        // the gallery, which the host's media store would give the first picture the app saves
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Any bytes the app writes to image row 1 of external media land in this buffer, which
        // holds the saved screenshot.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        // the camera icon follows "Talk" in the controls row
        SemanticsMatcher button = FiltersKt.hasClickAction();
        // Clickable nodes come back in tree order; the index of the one reading Talk is found, and
        // the next clickable node is tapped.
        List<SemanticsNode> buttons = compose.onAllNodes(button, false).fetchSemanticsNodes(true, "");
        int talk = 0;
        while (!FiltersKt.hasText("Talk", false, false).matches(buttons.get(talk))) {
            talk++;
        }
        ActionsKt.performClick(compose.onAllNodes(button, false).get(talk + 1));
        Host.settle(300);
        assertEquals("Saved screenshot", ShadowToast.getTextOfLatestToast());
        // Checks the first two bytes the app wrote, so an empty or missing image fails.
        assertEquals((byte) 0xFF, gallery.toByteArray()[0]);
        assertEquals((byte) 0xD8, gallery.toByteArray()[1]);
    }

    @Test
    public void anAdminTurnsTheNewUiOnInTheDebugScreenAndTheDashboardShowsItsScreens() throws Exception {
        // A second account whose sign-in intent opens the dashboard; only such accounts can turn
        // the new screens on.
        signedInWithCamera(PairedUser.signIn(app, "ada@example.com", "+15555550112")); // an admin, in the servers' data
        drainStarted();
        // Each ACTION_UP is dispatched to the dashboard and then recycled back to the MotionEvent
        // pool.
        for (int i = 0; i < 8; i++) { // eight quick taps open the debug screen
            MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
            dashboard.dispatchTouchEvent(up);
            up.recycle();
        }
        Intent debug = Host.nextStarted(app);
        assertNotNull("the debug screen did not open", debug);
        // Turning the switch on must make the dashboard show MonitorFragmentV2, and its analytics
        // tab HistoricalSessionFragment.
        start(DebugActivity.class, debug).findViewById(R.id.switch_new_ui).performClick();
        Host.settle(300);

        Fragment shown = dashboard.getSupportFragmentManager().findFragmentById(R.id.view_container);
        assertEquals(MonitorFragmentV2.class, shown.getClass());
        dashboard.findViewById(R.id.dashboard_analytics).performClick();
        Host.settle(300);
        shown = dashboard.getSupportFragmentManager().findFragmentById(R.id.view_container);
        assertEquals(HistoricalSessionFragment.class, shown.getClass());
    }

    @Test
    public void payWallOpensTheSubscriptionPage() throws Exception {
        signedInWithCamera();
        // With no membership bought, the activity tab shows the paywall text instead of videos.
        dashboard.findViewById(R.id.dashboard_activity).performClick();
        await("Recorded Video Activities are \navailable with Miku Membership ");

        drainStarted();
        // Narrows the match to the ACTIVATE MEMBERSHIP node whose parent carries the paywall text.
        click(FiltersKt.hasText("ACTIVATE MEMBERSHIP", false, false)
                .and(FiltersKt.hasParent(FiltersKt.hasText("Recorded Video Activities are \navailable with Miku Membership ", false, false))));
        Intent page = Host.nextStarted(app);
        assertNotNull("no subscription page opened", page);
        assertEquals(CarePlusSubscribeActivity.class.getName(), page.getComponent().getClassName());
    }

    // region the user and the stand-ins

    /** Signs in as the user does, pairs the stand-in camera, names the baby, and opens the dashboard. */
    private void signedInWithCamera() throws Exception {
        // Signs in with the default account; its returned intent is what the dashboard is built
        // with.
        signedInWithCamera(PairedUser.signIn(app));
    }

    /** Pairs the stand-in camera for the signed-in user, names the baby, and opens the dashboard the login started. */
    private void signedInWithCamera(Intent home) throws Exception {
        // Pairs with the cloud's pairing token, then takes the first device in the account's list
        // as the paired camera.
        app.client().pairDevice(new DeviceRequest(cloud.pairingToken(), null)).blockingGet();
        deviceId = app.client().devices().blockingGet().devices.get(0).deviceId;
        DeviceSettingsRequest baby = new DeviceSettingsRequest();
        baby.subjectName = BABY;
        app.client().updateDeviceSettings(deviceId, baby).blockingGet();

        // setup runs the dashboard through create, start and resume; the wait then requires the
        // repository to pick the camera just paired as the current device.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, home).setup().get();
        assertTrue(Host.until(() -> app.repository().getCurrentDeviceId() != null));
        assertEquals(deviceId, app.repository().getCurrentDeviceId());
        // what the setup's installation guide stores once the camera is paired
        app.repository().setDeviceCapabilities(deviceId, app.client().getDeviceCapabilities(deviceId).blockingGet());
        // Gives the dashboard time to load with the capabilities in place before the test acts.
        Host.settle(200);
    }

    /** A plan the user already bought in the store and the app registered. */
    private void subscribed(String sku) {
        // Records the store purchase under the current user and device, then registers its token
        // so the server reports the plan as active.
        Purchase purchase = BillingClient.addTestPurchase(app, sku, app.repository().getCurrentUserId(), deviceId);
        app.client().registerDeviceSubscription(deviceId, new RegisterDeviceRequest(sku, purchase.getPurchaseToken())).blockingGet();
    }

    /** The store's payment sheet, which the stand-in store never completes: the user pays for what the screen asked it to sell. */
    private void userPays(Activity screen) throws Exception {
        // Polls up to 100 times, 50 ms apart, for the buy request the screen's private view model
        // publishes after a plan is chosen.
        BillingFlowParams params = null;
        for (int i = 0; i < 100 && params == null; i++) {
            Host.settle(50);
            params = ((BillingViewModel) field(screen, "viewModel")).getBuyEvent().getValue();
        }
        assertNotNull("the screen asked the store for nothing", params);
        // Takes the first product in the request and records a purchase for it with the same
        // account and profile ids the screen supplied.
        ProductDetails product = (ProductDetails) field(((List<?>) field(params, "productDetailsParamsList")).get(0), "productDetails");
        BillingClient.addTestPurchase(app, product.getProductId(), (String) field(params, "obfuscatedAccountId"), (String) field(params, "obfuscatedProfileId"));
    }

    private String activePlan() {
        // Asks the server for this device's subscriptions on the android platform; the active one
        // is its product id.
        return app.client().getDeviceSubscriptions(deviceId, "android").blockingGet().active_subscription;
    }

    // endregion

    // region screens

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume; the settle lets its first
        // loads run before the test queries it.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.settle(200);
        return activity;
    }

    /** Puts the fragment on the dashboard as its tabs do (the new screens are shown to admin users only). */
    private <T extends Fragment> T showTab(T fragment) {
        // Replaces whatever is in the dashboard's content container, the same container the later
        // assertions read.
        dashboard.getSupportFragmentManager().beginTransaction().replace(R.id.view_container, fragment).commitAllowingStateLoss();
        Host.settle(300);
        return fragment;
    }

    private void drainStarted() {
        Host.settle(100);
        // The empty body just discards each queued intent until none remain, so the next
        // Host.nextStarted sees only the tap under test.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens opened before the tap under test
        }
    }

    private boolean has(String text) {
        // Matches the full text case-sensitively in the merged tree; with no root required, a
        // missing screen gives an empty list and false instead of throwing.
        compose.waitForIdle();
        return !FindersKt.onAllNodesWithText(compose, text, false, false, false).fetchSemanticsNodes(false, null).isEmpty();
    }

    private void await(String text) {
        // Polls up to 200 times, 50 ms apart, then asserts so a timeout names the missing text.
        for (int i = 0; i < 200 && !has(text); i++) {
            Host.settle(50);
        }
        assertTrue("not on screen: " + text, has(text));
    }

    private void click(String text) {
        // Waits first because the node may not be composed yet; the click matches the whole text
        // exactly.
        await(text);
        click(FiltersKt.hasText(text, false, false));
    }

    private void click(SemanticsMatcher matcher) {
        // When several nodes match, the first in tree order is the one clicked.
        SemanticsNodeInteraction node = compose.onAllNodes(matcher, false).get(0);
        try {
            // performScrollTo throws an AssertionError when the node has no scrollable ancestor;
            // that is ignored so buttons outside the list can still be clicked.
            ActionsKt.performScrollTo(node);
        } catch (AssertionError notInAScrollingList) {
            // pinned outside the scrolling content
        }
        ActionsKt.performClick(node);
        compose.waitForIdle();
        Host.settle(200);
    }

    private void awaitText(TextView view, String text) {
        // contentEquals compares with the view's CharSequence directly; up to 100 polls, 50 ms
        // apart, before the final assertion.
        for (int i = 0; i < 100 && !text.contentEquals(view.getText()); i++) {
            Host.settle(50);
        }
        assertEquals(text, view.getText().toString());
    }

    /**
     * Walks from the object's class up through its superclasses, so a private field declared in a
     * parent is found too; if no class declares the name, NoSuchFieldException carries that name.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    // endregion
}
