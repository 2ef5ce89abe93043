/*
 * Feeds a movement monitor screen: it mirrors the repository's respiration status and saves an
 * alarm toggle as a device setting. setAlarms pushes into a chain built in the constructor. That
 * chain merges the toggle into the latest notification settings, sends them for the current device
 * through the client, and on a successful reply stores the returned settings and logs an analytics
 * event. isAlarmsEnabled and showNotifications are derived from repository streams, not from
 * setAlarms.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.NotificationSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class MonitorMovementViewModel extends MikuViewModel{
    private static final String TAG = "MonitorMovementVM";

    private final BehaviorSubject<MonitorViewModel.RespirationStatus> respirationStatus = BehaviorSubject.create();
    private final PublishSubject<Boolean> alarmsChanged = PublishSubject.create();
    private final BehaviorSubject<Boolean> isAlarmsEnabled = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> showNotificationsSubject = BehaviorSubject.create();

    public void setAlarms(final boolean on) {
        Timber.tag(TAG).d("movement set alarms: %s", on);
        alarmsChanged.onNext(on);
    }

    public Observable<MonitorViewModel.RespirationStatus> respirationStatus() {
        return respirationStatus;
    }

    public Observable<Boolean> isAlarmsEnabled() {
        return isAlarmsEnabled;
    }

    public Observable<Boolean> showNotifications() {
        return showNotificationsSubject;
    }

    public MonitorMovementViewModel(MikuApplication application) {
        super(application);

        repository.respirationStatus().subscribe(respirationStatus);

        // The two map steps only log and pass values on. A toggle is dropped until the repository
        // has emitted settings and a device id. Only the sixth constructor slot takes the toggle;
        // the other seven fields are copied.
        addDisposable(alarmsChanged.map(b -> {
            Timber.d("movement alarms changed: %s", b);
            return b;
        })
                .withLatestFrom(repository.notificationSettings(),
                        (b, settings) -> new NotificationSettings(settings.onMovement,
                                settings.onNoMovement, settings.onSound, settings.onAsleepAwake,
                                settings.onOffline, b, settings.onAsleep, settings.onAwake))
                .map(settings -> {
                    Timber.d("new notification settings: %s", settings);
                    return settings;
                })
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(p -> this.client.setNotificationSettings(p.second, "me", p.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(n -> n.success)
                .map(n -> n.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(p -> {
                    // Reached only for replies flagged successful; the device id is read again
                    // when the reply arrives.
                    repository.setDeviceNotifications(p.second, p.first);
                    Map<String, String> map = new HashMap<>();
                    // The event records the saved alarmTone as text.
                    map.put("On", String.valueOf(p.first.alarmTone));
                    application.analytics().logEvent("Monitor_Button_AlarmToggle", map);
                })
        );

        repository.notificationSettings()
                .map(s -> s.alarmTone)
                .subscribe(isAlarmsEnabled);

        // True only for deviceAccess equal to "live"; null gives false.
        repository.currentDevice()
                .map(d -> d.realmGet$deviceAccess() != null && d.realmGet$deviceAccess().equals("live"))
                .subscribe(showNotificationsSubject);
    }
}
