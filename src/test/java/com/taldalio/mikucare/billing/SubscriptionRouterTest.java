/*
 * Checks that the help center's membership row opens the subscribe page until the signed-in user's
 * own store purchase for the paired camera is registered, and the manage page after that. The test
 * pairs a camera, opens the help center once and clicks its row again after each step, reading the
 * class of the activity that gets started. Purchases are injected through the billing client while
 * the plans screen is open, and that screen closing marks the registration.
 */
package com.taldalio.mikucare.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.ui.activities.HelpCenterActivity;
import com.taldalio.mikucare.ui.v2.careplussubscription.CarePlusSubscribeActivity;
import com.taldalio.mikucare.ui.v2.managesubscription.ManageSubscribeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The membership row's router: the subscribe page while unpaid, the plan's page once bought. */
public class SubscriptionRouterTest extends AppTest {

    /**
     * Clicks the row and waits up to ten seconds through Host.nextStarted. A missing intent fails
     * the test instead of returning null, so each call takes exactly one started activity off the
     * queue.
     */
    private String routeFrom(Activity help) {
        help.findViewById(R.id.manage_miku_management).performClick();
        Intent next = Host.nextStarted(app);
        assertNotNull("the membership row opened nothing", next);
        return next.getComponent().getClassName();
    }

    @Test
    public void unpaidUntilTheUsersOwnStorePurchaseIsRegisteredForTheDevice() throws Exception {
        Device camera = PairedUser.withCamera(app, cloud);
        Activity help = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        assertEquals(CarePlusSubscribeActivity.class.getName(), routeFrom(help));

        // The plans screen is kept open so that its finishing can be observed once the user's own
        // purchase is registered.
        Activity plans = Robolectric.buildActivity(CarePlusSubscribeActivity.class).setup().get();
        Host.settle(300);
        // a purchase made in the store by another account does not pay for this device
        BillingClient.addTestPurchase(app, "miku_care_30_monthly", "another-user", camera.realmGet$deviceId());
        // Gives the app time to handle the foreign purchase before the row is checked again, so
        // the unchanged route is a real result.
        Host.settle(500);
        assertEquals(CarePlusSubscribeActivity.class.getName(), routeFrom(help));

        BillingClient.addTestPurchase(app, "miku_care_30_monthly", app.repository().getCurrentUserId(), camera.realmGet$deviceId());
        // Host.until polls for up to 15 s, and the route is checked only after the plans screen
        // has closed.
        assertTrue("the plans closed once the purchase was registered", Host.until(plans::isFinishing));
        assertEquals(ManageSubscribeActivity.class.getName(), routeFrom(help));
    }
}
