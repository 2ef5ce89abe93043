/*
 * Turns incoming alarm events into a looping alarm sound and, optionally, a foreground
 * notification, through a static RxJava pipeline that init sets up once per process. alarm() drops
 * a repeated event id and pushes data into alarmData. After a one-second debounce on the main
 * thread, an alarm reaches filteredAlarmData only when no unconsumed alarm is current and the
 * device's alarm is enabled. A non-consumed filtered alarm starts this service with a START
 * command while the app is in the foreground, and any non-ACTIVE filtered value sends STOP.
 * Because the subjects are BehaviorSubjects, the latest alarm sent before init is replayed when
 * init subscribes.
 */
package com.taldalio.mikucare.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.models.AlarmData;
import com.taldalio.mikucare.ui.activities.DashboardActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

@SuppressWarnings({"ResultOfMethodCallIgnored", "CheckResult"})
public class MikuAlarmService extends Service {

    private static final String TAG = "MikuAlarmService";

    // Holds the pipeline subscriptions; a non-null value also marks that init has already run, so
    // later calls return early.
    private static CompositeDisposable disposable;
    // Raw alarms as pushed by alarm(); its latest value is also what consumeAlarm() turns into a
    // consumed copy.
    private static final BehaviorSubject<AlarmData> alarmData = BehaviorSubject.create();
    // Alarms that passed the debounce and filters, plus consumed copies; its latest value is the
    // current alarm state exposed through getAlarmData() and checked by the first filter.
    private static final BehaviorSubject<AlarmData> filteredAlarmData = BehaviorSubject.create();
    // Receives every non-ACTIVE filtered alarm; each emission stops the service.
    private static final BehaviorSubject<AlarmData> hideAlarmDataSubject = BehaviorSubject.create();
    // Whether a starting alarm uses a foreground notification; starts true and is read only when
    // an alarm starts, so a change affects later alarms, not one already sounding.
    private static final BehaviorSubject<Boolean> needNotification = BehaviorSubject.createDefault(true);

    // Event id of the last alarm accepted by alarm(), used to drop an immediate repeat.
    private static Integer lastEventId = null;

    // The given context is captured by the lambdas below and used for every later service start
    // and stop.
    public static void init(Context context) {
        Timber.d("INIT ALARM SERVICE");
        // Prevent rebinding
        if (disposable != null) {
            return;
        }

        disposable = new CompositeDisposable();

        // The cast requires the application class to be MikuApplication; otherwise a
        // ClassCastException is thrown here.
        Repository repository = ((MikuApplication) context.getApplicationContext()).repository();

        // Ignore consecutive messages for a defined period
        // TODO this won't handle alarm fatigue
        disposable.add(alarmData
                .map(data -> {
                    Timber.d("alarm data incoming: %s", data.getEventId());
                    return data;
                })
                .debounce(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                // Ignore any 'active' state alarms if an alarm is already going (consumed alarms are ok due to debounce)
                .filter(data -> {
                    // An alarm passes only if nothing has been filtered yet or the latest filtered
                    // alarm is CONSUMED; e.g. while an ACTIVE alarm is the latest value, a second
                    // alarm is dropped even if it comes from another device.
                    boolean ignoreForActive;
                    if (filteredAlarmData.hasValue()) {
                        ignoreForActive = filteredAlarmData.getValue().getState() == AlarmData.State.CONSUMED;
                    } else {
                        ignoreForActive = true;
                    }
                    // Looked up per incoming alarm, so a change to a device's setting applies from
                    // the next event.
                    boolean deviceAlarmEnabled = repository.getAlarmEnabledForDevice(data.getDeviceId());
                    return ignoreForActive && deviceAlarmEnabled;
                })
                // Send to filtered alarm data subject for others to consume
                .subscribe(data -> {
                    Timber.d("sending alarm to filtered subject");
                    filteredAlarmData.onNext(data);
                }));

        // Consume non-hidden alarms by starting the alarm
        disposable.add(filteredAlarmData
                .map(data -> {
                    Timber.d("received filtered alarm data: %s", data.getDeviceId());
                    return data;
                })
                .filter(data -> data.getState() != AlarmData.State.CONSUMED && repository.isAppForeground())
                .subscribe(data -> {
                    Timber.d("filtered alarm data started alarm: %s", data.getDeviceId());
                    // needNotification is created with a default, so getValue() has a value here.
                    startAlarm(context, data, needNotification.getValue());
                }));

        // Alarms that should have a hidden state (filteredAlarmData emitted below) get hidden by
        // stopping the alarm
        filteredAlarmData.filter(data -> data.getState() != AlarmData.State.ACTIVE)
                .subscribe(hideAlarmDataSubject);

        // Each hide emission sends STOP, whichever device the alarm belongs to.
        disposable.add(hideAlarmDataSubject
                .subscribe(data -> stopAlarm(context)));
    }

    public static void alarm(AlarmData data) {
        Timber.d("SHOW ALARM id=%s lastId=%s deviceId=%s", data.getEventId(), lastEventId, data.getDeviceId());
        Integer newEventId = data.getEventId();
        // Dropped only when both ids are non-null, non-zero and equal; e.g. 5 then 5 drops the
        // second, 0 then 0 passes both, and 5, 7, 5 passes all three since only the previous id is
        // kept.
        if (lastEventId != null && lastEventId != 0 && newEventId != null && newEventId != 0 && newEventId.equals(lastEventId)) {
            // Skip if we get the same alarm event twice.
            return;
        }
        // Stored even when null or zero, which turns off the duplicate check for the next call.
        lastEventId = newEventId;
        Timber.d("alarm data on next alarm newEventId: %s", newEventId);

        alarmData.onNext(data);
    }

    // Emits a consumed copy of the latest raw alarm into filteredAlarmData; if that copy is not
    // ACTIVE it reaches the hide path and stops the service. Does nothing until some alarm has
    // passed the filters.
    public static void consumeAlarm() {
        Timber.d("consume alarm");
        if (filteredAlarmData.hasValue()) {
            Timber.d("consume: %s", alarmData.getValue().getEventId());
            filteredAlarmData.onNext(alarmData.getValue().consume());
        }
    }

    // A BehaviorSubject, so a new subscriber immediately receives the latest filtered or consumed
    // alarm.
    public static Observable<AlarmData> getAlarmData() {
        Timber.d("get alarm data");
        return filteredAlarmData;
    }

    public static void setNeedNotification(boolean need) {
        Timber.d("set need notification: %s", need);
        needNotification.onNext(need);
    }

    //region Service Impl

    private static final String KEY_COMMAND = "COMMAND";
    // Intent extra keys written by startAlarm and read back in onStartCommand; both sides must use
    // the same names.
    private static final String KEY_WITH_NOTIFICATION = "WITH_NOTIFICATION";
    private static final String KEY_ALARM_DEVICE_ID = "ALARM_DEVICE_ID";
    private static final String KEY_ALARM_TITLE = "ALARM_TITLE";
    private static final String KEY_ALARM_BODY = "ALARM_BODY";
    private static final String KEY_ALARM_SOUND = "ALARM_SOUND";

    // Command values carried under KEY_COMMAND.
    private static final String VALUE_START = "START";
    private static final String VALUE_STOP = "STOP";

    // Hands the alarm to the service instance through an intent, since the player and notification
    // belong to the running service.
    private static void startAlarm(Context context, AlarmData alarmData, boolean withNotification) {
        String title = alarmData.getTitle();
        String body = alarmData.getBody();
        // Fixed to true, so every started alarm plays sound.
        boolean withSound = true;

        Timber.tag(TAG).d("start alarm title=%s body=%s withNotification=%s", title, body, withNotification);
        Timber.tag(TAG).d("starting alarm withSound=%s", withSound);

        try {
            Intent intent = new Intent(context, MikuAlarmService.class);
            intent.putExtra(KEY_COMMAND, VALUE_START);
            intent.putExtra(KEY_WITH_NOTIFICATION, withNotification);
            intent.putExtra(KEY_ALARM_TITLE, title);
            intent.putExtra(KEY_ALARM_BODY, body);
            intent.putExtra(KEY_ALARM_SOUND, withSound);
            intent.putExtra(KEY_ALARM_DEVICE_ID, alarmData.getDeviceId());

            // A foreground-service start requires the service to call startForeground, which
            // onStartAlarm does when the same flag is set in the extras.
            if (withNotification) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Timber.e("Unable to start alarm foreground service: %s", e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Sends STOP through startService so the command reaches onStartCommand; if the service was
    // not running, this creates it only for it to stop itself.
    private static void stopAlarm(Context context) {
        Timber.tag(TAG).d("stop alarm");
        Intent intent = new Intent(context, MikuAlarmService.class);
        intent.putExtra(KEY_COMMAND, VALUE_STOP);
        context.startService(intent);
    }

    private static final String NOTIFICATION_CHANNEL_ID = "MIKU_ALARM_NOTIFICATION_CHANNEL";
    // Fixed id, so a new alarm's notification replaces the previous one.
    private static final int NOTIFICATION_ID = 143;

    // Created in onCreate and kept for the life of this service instance; START and STOP commands
    // play and stop it.
    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");
        createNotificationChannel();
        // Set to loop so the sound keeps playing until a STOP command arrives.
        mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
        mediaPlayer.setLooping(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("on start command");
        // A null intent comes from the system restarting the sticky service, and without a command
        // there is nothing to do.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String command = intent.getStringExtra(KEY_COMMAND);
        Timber.d("Alarm service called with command: %s", command);

        if (command != null) {
            switch (command) {
                case VALUE_START:
                    onStartAlarm(intent.getBooleanExtra(KEY_WITH_NOTIFICATION, false),
                            intent.getStringExtra(KEY_ALARM_DEVICE_ID),
                            intent.getStringExtra(KEY_ALARM_TITLE),
                            intent.getStringExtra(KEY_ALARM_BODY),
                            intent.getBooleanExtra(KEY_ALARM_SOUND, false));
                    break;
                case VALUE_STOP:
                    onStopAlarm();
                    return START_NOT_STICKY;
            }
        }

        // Reached after START or a missing or unknown command, so the system may restart the
        // service if it is killed.
        return START_STICKY;
    }

    public void onStartAlarm(boolean withNotification, String deviceId, String title, String body, boolean withSound) {
        Timber.d("ON START ALARM withNotification=%s deviceId=%s title=%s body=%s withSound=%s", withNotification, deviceId, title, body, withSound);

        // Start the alarm as a foreground service
        if (withNotification) {
            // On API 29 and later the foreground service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    startForeground(NOTIFICATION_ID, createNotification(title, body), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } catch (Exception e) {
                    Timber.e("Unable to start alarm foreground: %s", e.getLocalizedMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            } else {
                try {
                    startForeground(NOTIFICATION_ID, createNotification(title, body));
                } catch (Exception e) {
                    Timber.e("Unable to start alarm foreground: %s", e.getLocalizedMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        // Sound plays whether or not a notification was shown.
        if (withSound) {
            Timber.d("play alarm sound");
            mediaPlayer.start();
        }

    }

    public void onStopAlarm() {
        Timber.d("ON STOP ALARM");
        // Playback is stopped before stopSelf ends the service.
        mediaPlayer.stop();
        stopSelf();
    }

    // A null title or body becomes an empty string before the notification is built.
    private Notification createNotification(String title, String body) {
        Timber.d("create notification with title=%s bodyy=%s", title, body);
        if (title == null) {
            title = "";
        }
        if (body == null) {
            body = "";
        }

        // Ongoing, so the user cannot swipe it away while the service runs;
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show it without delay.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true)
                .setContentIntent(createNotificationPendingIntent())
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    private PendingIntent createNotificationPendingIntent() {
        Timber.d("create notification pending intent");
        // Tapping opens the dashboard with an alarm flag in the extras; NEW_TASK with CLEAR_TASK
        // starts it in a fresh task.
        Intent notificationIntent = new Intent(this, DashboardActivity.class);
        notificationIntent.putExtra("com.taldalio.mikucare.alarm", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
    }

    private void createNotificationChannel() {
        Timber.tag(TAG).d("create notification channel");
        // Channels exist only from API 26; creating one with an existing id does not add a
        // duplicate, so this can run on each onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel serviceChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Miku Alarms",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    //endregion

}
