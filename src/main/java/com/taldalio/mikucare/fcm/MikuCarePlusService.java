/*
 * Posts a foreground notification for care-plus alarm events through a static RxJava pipeline that
 * init builds once per process. alarm() drops a repeated event id and pushes data into alarmData.
 * After a one-second debounce on the main thread, every alarm moves on to filteredAlarmData. A
 * non-consumed filtered alarm starts this service with a START command carrying its texts, and any
 * non-ACTIVE filtered value stops it. This service plays no sound and shows its notification only
 * when needNotification is true at start time.
 */
package com.taldalio.mikucare.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.CarePlusAlarmData;
import com.taldalio.mikucare.ui.activities.DashboardActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class MikuCarePlusService extends Service {

    // Set on the first init; a non-null value makes later init calls return at once.
    private static CompositeDisposable disposable;
    // Raw events from alarm(); consumeAlarm() reads its latest value.
    private static final BehaviorSubject<CarePlusAlarmData> alarmData = BehaviorSubject.create();
    // Every debounced alarm plus consumed copies; exposed through getAlarmData().
    private static final BehaviorSubject<CarePlusAlarmData> filteredAlarmData = BehaviorSubject.create();
    // Fed by every non-ACTIVE filtered alarm; each emission stops the service.
    private static final BehaviorSubject<CarePlusAlarmData> hideAlarmDataSubject = BehaviorSubject.create();
    // Read when an alarm starts; defaults to true.
    private static final BehaviorSubject<Boolean> needNotification = BehaviorSubject.createDefault(true);

    // Last event id accepted by alarm(), compared against the next one.
    private static Integer lastEventId = null;

    public static void init(Context context) {
        Timber.d("INIT CARE PLUS ALARM SERVICE");
        // Prevent rebinding
        if (disposable != null) {
            return;
        }

        disposable = new CompositeDisposable();

        ((MikuApplication) context.getApplicationContext()).repository();

        // Ignore consecutive messages for a defined period
        // TODO this won't handle alarm fatigue
        disposable.add(alarmData
                .map(data -> {
                    Timber.d("care+ alarm data incoming: %s", data.getEventId());
                    return data;
                })
                .debounce(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                // Send to filtered alarm data subject for others to consume
                .subscribe(data -> {
                    Timber.d("sending care+ alarm to filtered subject");
                    // Every debounced alarm is forwarded; of events arriving less than a second
                    // apart, only the last one gets here.
                    filteredAlarmData.onNext(data);
                }));

        // Consume non-hidden alarms by starting the alarm
        disposable.add(filteredAlarmData
                .map(data -> {
                    Timber.d("received filtered care+ alarm data: %s", data.getDeviceId());
                    return data;
                })
                .filter(data -> data.getState() != CarePlusAlarmData.State.CONSUMED)
                .subscribe(data -> {
                    Timber.d("filtered care+ alarm data started alarm: %s", data.getDeviceId());
                    // needNotification is created with a default, so this value is present.
                    startAlarm(context, data, needNotification.getValue());
                }));

        // Alarms that should have a hidden state (filteredAlarmData emitted below) get hidden by
        // stopping the alarm
        filteredAlarmData.filter(data -> data.getState() != CarePlusAlarmData.State.ACTIVE)
                .subscribe(hideAlarmDataSubject);

        // Each hide emission stops the service, whatever device the alarm came from.
        disposable.add(hideAlarmDataSubject
                .subscribe(data -> stopAlarm(context)));
    }

    public static void alarm(CarePlusAlarmData data) {
        Timber.d("SHOW CARE PLUS ALARM id=%s lastId=%s deviceId=%s", data.getEventId(), lastEventId, data.getDeviceId());
        Integer newEventId = data.getEventId();
        // Drops only an exact repeat of the previous non-null, non-zero id; e.g. 8 then 8 skips
        // the second, while 0 then 0 passes both.
        if (lastEventId != null && lastEventId != 0 && newEventId != null && newEventId != 0 && newEventId.equals(lastEventId)) {
            // Skip if we get the same alarm event twice.
            return;
        }
        // Stored even when null or zero, which turns off the duplicate check for the next call.
        lastEventId = newEventId;

        Timber.d("care+ alarm: %s", data);

        Timber.d("care+ alarm data on next alarm newEventId: %s", newEventId);

        alarmData.onNext(data);
    }

    // Emits a consumed copy of the latest raw alarm into filteredAlarmData, which stops the
    // service if that copy is not ACTIVE; does nothing until some alarm has been forwarded.
    public static void consumeAlarm() {
        Timber.d("consume care+ alarm");
        if (filteredAlarmData.hasValue()) {
            Timber.d("consume care+: %s", alarmData.getValue().getEventId());
            filteredAlarmData.onNext(alarmData.getValue().consume());
        }
    }

    // A BehaviorSubject, so new subscribers get the latest alarm immediately.
    public static Observable<CarePlusAlarmData> getAlarmData() {
        Timber.d("get care+ alarm data");
        return filteredAlarmData;
    }

    public static void setNeedNotification(boolean need) {
        Timber.d("set need care+ notification: %s", need);
        needNotification.onNext(need);
    }

    //region Service Impl

    private static final String KEY_COMMAND = "COMMAND";
    // Extra keys written by startAlarm; onStartCommand reads back the device id, title and
    // message.
    private static final String KEY_WITH_NOTIFICATION = "WITH_NOTIFICATION";
    private static final String KEY_ALARM_DEVICE_ID = "ALARM_DEVICE_ID";
    private static final String KEY_ALARM_TITLE = "ALARM_TITLE";
    private static final String KEY_ALARM_MESSAGE = "ALARM_MESSAGE";
    private static final String KEY_ALARM_BUTTON = "ALARM_BUTTON";
    private static final String KEY_ALARM_PAGE = "ALARM_PAGE";
    private static final String KEY_ALARM_ID = "ALARM_ID";

    // Command values carried under KEY_COMMAND.
    private static final String VALUE_START = "START";
    private static final String VALUE_STOP = "STOP";

    // Packs the alarm into a START intent for the service instance, which posts the notification.
    private static void startAlarm(Context context, CarePlusAlarmData alarmData, boolean withNotification) {
        String title = alarmData.getTitle();
        String message = alarmData.getMessage();
        String button = alarmData.getButton();
        String page = alarmData.getPage();
        String id = alarmData.getId();

        Timber.d("start care+ alarm title=%s body=%s withNotification=%s", title, message, withNotification);

        Intent intent = new Intent(context, MikuCarePlusService.class);
        intent.putExtra(KEY_COMMAND, VALUE_START);
        intent.putExtra(KEY_WITH_NOTIFICATION, withNotification);
        intent.putExtra(KEY_ALARM_TITLE, title);
        intent.putExtra(KEY_ALARM_MESSAGE, message);
        intent.putExtra(KEY_ALARM_DEVICE_ID, alarmData.getDeviceId());
        intent.putExtra(KEY_ALARM_BUTTON, button);
        intent.putExtra(KEY_ALARM_PAGE, page);
        intent.putExtra(KEY_ALARM_ID, id);

        // A foreground-service start requires the service to call startForeground; onStartAlarm
        // does so when the same flag is set in the extras.
        if (withNotification) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    // Uses stopService, which ends the service directly and does not pass the STOP command to
    // onStartCommand; if the service is not running, nothing happens.
    private static void stopAlarm(Context context) {
        Timber.d("stop care+ alarm");

        Intent intent = new Intent(context, MikuCarePlusService.class);
        intent.putExtra(KEY_COMMAND, VALUE_STOP);
        context.stopService(intent);
    }

    private static final String NOTIFICATION_CHANNEL_ID = "MIKU_CARE_PLUS_NOTIFICATION_CHANNEL";
    // Fixed id, so each new care-plus notification replaces the previous one.
    private static final int NOTIFICATION_ID = 144;

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("care+ onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("care+ onCreate");
        // Only the channel is prepared here; this service holds no player.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("on start care+ command");
        // A null intent means a system restart of the sticky service, with no command to act on.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String command = intent.getStringExtra(KEY_COMMAND);
        Timber.d("care+ alarm service called with command: %s", command);

        if (command != null) {
            switch (command) {
                case VALUE_START:
                    onStartAlarm(intent.getBooleanExtra(KEY_WITH_NOTIFICATION, false),
                            intent.getStringExtra(KEY_ALARM_DEVICE_ID),
                            intent.getStringExtra(KEY_ALARM_TITLE),
                            intent.getStringExtra(KEY_ALARM_MESSAGE)
                    );
                    break;
                case VALUE_STOP:
                    onStopAlarm();
                    // STOP returns NOT_STICKY so the system does not recreate the stopped service.
                    return START_NOT_STICKY;
            }
        }

        // START and missing or unknown commands keep the service sticky.
        return START_STICKY;
    }

    // Without a notification this does nothing, and the service stays started but idle.
    public void onStartAlarm(boolean withNotification, String deviceId, String title, String message) {
        Timber.d("ON START CARE PLUS ALARM withNotification=%s deviceId=%s title=%s message=%s", withNotification, deviceId, title, message);

        // Start the alarm as a foreground service
        if (withNotification) {
            //noinspection deprecation
            startForeground(NOTIFICATION_ID, createNotification(title, message));
        }
    }

    public void onStopAlarm() {
        Timber.d("ON STOP ALARM");
        // No player to stop; ending the service also removes its foreground notification.
        stopSelf();
    }

    private Notification createNotification(String title, String message) {
        Timber.d("create care+ notification with title=%s message=%s", title, message);
        // Null texts become empty strings before building.
        if (title == null) {
            title = "";
        }
        if (message == null) {
            message = "";
        }

        // Ongoing notification that opens the dashboard when tapped.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setContentIntent(createNotificationPendingIntent())
                .build();
    }

    private PendingIntent createNotificationPendingIntent() {
        Timber.d("create care+ notification pending intent");
        // Carries a care-plus flag for the dashboard; NEW_TASK with CLEAR_TASK starts it in a
        // fresh task.
        Intent notificationIntent = new Intent(this, DashboardActivity.class);
        notificationIntent.putExtra("com.taldalio.mikucare.care_plus_alarm", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_IMMUTABLE is available from API 23; older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
    }

    private void createNotificationChannel() {
        Timber.d("create care+ notification channel");
        // Channels exist from API 26; creating one again with the same id does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Miku Alarms", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    //endregion

}
