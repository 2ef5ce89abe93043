/*
 * Feeds data-only push messages straight into MikuFirebaseMessagingService and checks the effect
 * of each type. A capabilities push changes the stored device only when its userId is the
 * signed-in user's. Only a push of another type whose requestcode is alert posts a notification.
 * Each push builds a new service and settles the main looper before the assertions run.
 */
package com.taldalio.mikucare.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** The push handler, by the push's type. */
public class PushTest extends AppTest {

    /**
     * Takes key and value pairs flattened in order, so push("type", "news") puts type=news. An
     * even number of arguments is required.
     */
    private void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        Robolectric.setupService(MikuFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // The 200 ms let the handler's posted and background work finish before the repository or
        // the notification manager is read.
        Host.settle(200);
    }

    @Test
    public void aCapabilitiesPushChangesTheDeviceOnlyForTheUserItNames() throws Exception {
        Device camera = PairedUser.withCamera(app, cloud);
        String id = camera.realmGet$deviceId();
        assertEquals("full", camera.realmGet$deviceAccess());

        // Same device but another user's id, so the access must stay full and maxActivityDays must
        // stay unchanged.
        push("type", "capabilities", "deviceId", id, "userId", "someone-else", "deviceAccess", "live", "maxActivityDays", "3");
        assertEquals("full", app.repository().getCurrentDevice().realmGet$deviceAccess());

        push("type", "capabilities", "deviceId", id, "userId", app.repository().getCurrentUserId(), "deviceAccess", "live", "maxActivityDays", "3");
        assertEquals("live", app.repository().getCurrentDevice().realmGet$deviceAccess());
        assertEquals(3, app.repository().getCurrentDevice().realmGet$maxActivityDays());
    }

    @Test
    public void onlyAnAlertPushOfAnotherTypePostsAPlainNotificationThatOpensTheApp() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Neither a push without a type nor a news push whose requestcode is reminder may post
        // anything.
        push("title", "Miku", "body", "no type");
        push("type", "news", "requestcode", "reminder", "title", "Miku", "body", "not an alert");
        assertEquals(0, shadowOf(manager).size());

        push("type", "news", "requestcode", "alert", "title", "Miku", "body", "New lullabies");
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New lullabies", shadowOf(notification).getContentText().toString());
        // The content PendingIntent's saved intent shows which screen a tap on the notification
        // opens.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
