/*
 * Backs a no-movement monitor screen with an alarm toggle and a flag for showing notifications.
 * Each setAlarms value is merged into the latest notification settings and sent for the current
 * device through the client. When the reply succeeds, the returned settings are stored in the
 * repository and logged to analytics, and the displayed alarm state comes back from the
 * repository's settings.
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

public class MonitorNoMovementViewModel extends MikuViewModel{
    private static final String TAG = "MonitorNoMovementVM";

    private final PublishSubject<Boolean> alarmsChanged = PublishSubject.create();
    private final BehaviorSubject<Boolean> isAlarmsEnabled = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> showNotificationsSubject = BehaviorSubject.create();

    public void setAlarms(boolean on) {
        Timber.tag(TAG).d("no movement set alarms: %s", on);
        alarmsChanged.onNext(on);
    }

    public Observable<Boolean> isAlarmsEnabled() {
        return isAlarmsEnabled;
    }

    public Observable<Boolean> showNotifications() {
        return showNotificationsSubject;
    }


    public MonitorNoMovementViewModel(MikuApplication application) {
        super(application);

        // No toggle gets through before the repository has emitted both settings and a device id.
        // The toggle fills the sixth constructor slot and the other seven fields are copied.
        // ErrorHandlerFunction supplies the Single used when the request fails.
        addDisposable(alarmsChanged
                .withLatestFrom(repository.notificationSettings(),
                        (b, settings) -> new NotificationSettings(settings.onMovement, settings.onNoMovement,
                                settings.onSound, settings.onAsleepAwake, settings.onOffline,
                                b, settings.onAsleep, settings.onAwake) )
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(p ->  client.setNotificationSettings(p.second, "me", p.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(n -> n.success)
                .map(n -> n.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(p -> {
                    // The device id here is the one current when the reply arrives.
                    repository.setDeviceNotifications(p.second, p.first);
                    Map<String, String> map = new HashMap<>();
                    map.put("On", String.valueOf(p.first.alarmTone));
                    application.analytics().logEvent("Monitor_Button_AlarmToggle", map);
                }));

        repository.notificationSettings()
                .map(s -> s.alarmTone)
                .subscribe(isAlarmsEnabled);

        // Notifications show only when deviceAccess equals "live"; null is treated as false.
        repository.currentDevice()
                .map(d -> d.realmGet$deviceAccess() != null && d.realmGet$deviceAccess().equals("live"))
                .subscribe(showNotificationsSubject);

    }
}
