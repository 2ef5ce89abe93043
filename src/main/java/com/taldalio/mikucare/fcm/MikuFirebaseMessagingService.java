/*
 * Receives Firebase Cloud Messaging pushes and routes each one by the "type" field of its data
 * payload. Every message with a data map first logs a notification-received analytics event,
 * tagged with the type and whether the app was in the foreground; the lifecycle callbacks below
 * keep that foreground flag. "otaUpdate" and "capabilities" messages update device records in the
 * application's repository. "careplus" messages hand a popup to MikuCarePlusService. Any other
 * type either raises an alarm through MikuAlarmService or posts a plain system notification built
 * by sendNotification.
 */
package com.taldalio.mikucare.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.AnalyticsEvent;
import com.taldalio.mikucare.models.AlarmData;
import com.taldalio.mikucare.models.CarePlusAlarmData;
import com.taldalio.mikucare.models.OtaUpdate;
import com.taldalio.mikucare.ui.activities.MainActivity;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Handle incoming push messages
 */
public class MikuFirebaseMessagingService extends FirebaseMessagingService implements LifecycleObserver {
    /**
     * Channel for the plain notifications; on Android 8.0 and later sendNotification registers it
     * before posting, and the builder targets the same ID.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "MIKU_ALARM_NOTIFICATION_CHANNEL";

    /**
     * False by default and true only between the ON_START and ON_STOP events delivered to this
     * observer; it is read once per message to tag analytics as "appopen" or "appclosed".
     */
    private boolean isAppInForeground;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d("Firebase message received (alarm?)");

        if (remoteMessage.getData().size() > 0) {
            handleNow();
        }

        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            Timber.d("remote push received alarm: %s", data);
            MikuApplication mikuApplication = (MikuApplication) getApplication();
            String title = data.get("title");
            String body = data.get("body");
            String type = data.get("type");
            Map<String, String> analyticsMap = new HashMap<>();
            // A missing type is reported as "legacy", and such a message goes no further than this
            // analytics event because every branch below needs a type.
            analyticsMap.put("type", type != null ? type : "legacy");
            analyticsMap.put("state", isAppInForeground ? "appopen" : "appclosed");
            mikuApplication.analytics().logEvent(AnalyticsEvent.NOTIFICATION_RECEIVED, analyticsMap);

            if (type != null) {
                if (type.equals("otaUpdate")) {
                    Timber.d("received OTA update");
                    String deviceId = data.get("deviceId");
                    String updateType = data.get("updateType");
                    String updateDuration = data.get("updateDuration");
                    // An OTA record is saved only when all three fields are present; a partial
                    // payload is dropped without any log line.
                    if (deviceId != null && updateType != null && updateDuration != null) {
                        OtaUpdate otaUpdate = new OtaUpdate(updateType, updateDuration);
                        Timber.d("SAVE OTA UPDATE type: %s, duration: %s", updateType, updateDuration);
                        mikuApplication.repository().setDeviceOta(deviceId, otaUpdate);
                    }
                } else if (type.equals("capabilities")) {
                    Timber.d("received capabilities update");
                    String deviceId = data.get("deviceId");
                    String userId = data.get("userId");
                    String deviceAccess = data.get("deviceAccess");
                    String maxActivityDays = data.get("maxActivityDays");
                    // Capability changes apply only when the payload names the signed-in user, so
                    // a push for another account is ignored; the maxActivityDays block repeats
                    // this test on its own, so one message can update access, activity days, or
                    // both.
                    if (deviceAccess != null && deviceId != null && userId != null && userId.equals(mikuApplication.repository().getCurrentUserId())) {
                        Timber.d("setting device access from notification to: %s", deviceAccess);
                        Map<String, String> analyticsCapabilityMap = new HashMap<>();
                        analyticsCapabilityMap.put("type", "deviceAccess");
                        analyticsCapabilityMap.put("value", deviceAccess);
                        mikuApplication.analytics().logEvent(AnalyticsEvent.OTHER_CAPABILITY_STATE_CHANGE, analyticsCapabilityMap);
                        mikuApplication.repository().setDeviceAccess(deviceId, deviceAccess);
                        // Losing access tears down the live peer connection in the order hard
                        // disconnect, disconnect, close socket, and only when a client exists.
                        if (deviceAccess.equals("none") && mikuApplication.peerConnectionClient() != null) {
                            mikuApplication.peerConnectionClient().hardDisconnect();
                            mikuApplication.peerConnectionClient().disconnect();
                            mikuApplication.peerConnectionClient().closeSocket();
                        }
                    }
                    if (maxActivityDays != null && deviceId != null && userId != null && userId.equals(mikuApplication.repository().getCurrentUserId())) {
                        Timber.d("setting device access from notification to: %s", deviceAccess);
                        Map<String, String> analyticsCapabilityMap = new HashMap<>();
                        analyticsCapabilityMap.put("type", "maxActivityDays");
                        analyticsCapabilityMap.put("value", maxActivityDays);
                        mikuApplication.analytics().logEvent(AnalyticsEvent.OTHER_CAPABILITY_STATE_CHANGE, analyticsCapabilityMap);
                        // Integer.parseInt throws NumberFormatException for a non-numeric value
                        // such as "7d"; it propagates out of onMessageReceived after both
                        // analytics events and the access update have already run.
                        mikuApplication.repository().setDeviceMaxActivityDays(deviceId, Integer.parseInt(maxActivityDays));
                    }
                } else if (type.equals("careplus")) {
                    String deviceId = data.get("deviceId");
                    String page = data.get("page");
                    String eventId = data.get("id");
                    String button = data.get("popupButton");
                    // Missing popup fields fall back to fixed English defaults, so the Care+ popup
                    // always has a button label, body text and title; deviceId, page and id may
                    // still be null.
                    if (button == null) {
                        button = "VIEW NOW";
                    }
                    String copy = data.get("popupCopy");
                    if (copy == null) {
                        copy = "View Care+ to learn more.";
                    }
                    String popupTitle = data.get("popupTitle");
                    if (popupTitle == null) {
                        popupTitle = "Care+ Trend Notification";
                    }
                    // Seconds since the epoch, truncated to int; for example, 1,700,000,123,456 ms
                    // becomes 1,700,000,123 s, and an int holds up to 2,147,483,647.
                    int currentUnixTime = (int) (System.currentTimeMillis() / 1000L);
                    MikuCarePlusService.alarm(
                            new CarePlusAlarmData(
                                    popupTitle, copy, currentUnixTime, deviceId, button,
                                    page, eventId
                            )
                    );
                } else {
                    String requestCode = data.get("requestcode");
                    // Case-insensitive, so "ALARM" or "No_Movement" also raise a full alarm; any
                    // other type only gets a system notification.
                    boolean isAlarm =
                            type.equalsIgnoreCase("no_movement") || type.equalsIgnoreCase("alarm");
                    // With a request code, only "alert" leads anywhere and any other code drops
                    // the message; without one, the same alarm-or-notification choice is made
                    // directly.
                    if (requestCode != null) {
                        Timber.d("Send new alarm");
                        if (requestCode.equals("alert")) {
                            if (isAlarm) {
                                String deviceId = data.get("deviceId");
                                // eventId is optional and null when absent; a non-numeric value
                                // throws NumberFormatException.
                                Integer eventId = data.get("eventId") != null ?
                                        Integer.parseInt(data.get("eventId")) :
                                        null;
                                MikuAlarmService.alarm(new AlarmData(title, body, eventId, deviceId));
                            } else {
                                sendNotification(title, body);
                            }
                        }
                    } else {
                        Timber.d("Send deprecated alarm");
                        if (isAlarm) {
                            String deviceId = data.get("deviceId");
                            Integer eventId = data.get("eventId") != null ?
                                    Integer.parseInt(data.get("eventId")) :
                                    null;
                            MikuAlarmService.alarm(new AlarmData(title, body, eventId, deviceId));
                        } else {
                            sendNotification(title, body);
                        }

                    }
                }
            }
        }
    }

    /**
     * Called if the FCM token is updated.
     */
    @Override
    public void onNewToken(String s) {
        // Only defers to the base class; the new token is neither stored nor sent anywhere here.
        super.onNewToken(s);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForegroundStart() {
        isAppInForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onForegroundStop() {
        isAppInForeground = false;
    }

    private void sendNotification(String title, String messageBody) {
        Timber.d("send (alarm?) notification: %s", messageBody);

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity by closing the activities above it, instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is passed only from API 23, where it first exists; FLAG_ONE_SHOT lets the
        // tap be used once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setSound takes effect only before Android 8.0; from then on the channel's own settings
        // decide the sound.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            Timber.d("notification manager exists, send alarm");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists only updates its name, so repeating it on
                // every call is harmless; IMPORTANCE_HIGH applies only when the channel is first
                // created.
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID, "Miku",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            // The fixed ID 0 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    private void handleNow() {
    }
}
