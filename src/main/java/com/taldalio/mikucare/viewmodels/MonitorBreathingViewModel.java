/*
 * Feeds a breathing monitor screen: respiration movement, rate and status are mirrored from the
 * repository, and an alarm toggle is saved as a device setting. setAlarms pushes into a chain
 * built in the constructor. That chain merges the toggle into the latest notification settings,
 * sends them for the current device through the client, and on a successful reply stores the
 * returned settings and logs an analytics event. isAlarmsEnabled follows the repository's
 * settings, not the value passed to setAlarms.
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
import java.util.List;

import timber.log.Timber;

public class MonitorBreathingViewModel extends MikuViewModel{
    private static final String TAG = "MonitorBreathingVM";

    /**
     * BehaviorSubjects replay their last value, so the screen gets the current readings whenever
     * it subscribes.
     */
    private final BehaviorSubject<List<Float>> respirationMovement = BehaviorSubject.create();
    private final BehaviorSubject<Integer> respirationRate = BehaviorSubject.create();
    private final BehaviorSubject<MonitorViewModel.RespirationStatus> respirationStatus = BehaviorSubject.create();
    private final PublishSubject<Boolean> alarmsChanged = PublishSubject.create();
    private final BehaviorSubject<Boolean> isAlarmsEnabled = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> showNotificationsSubject = BehaviorSubject.create();

    public void setAlarms(boolean on) {
        Timber.tag(TAG).d("breathing set alarms: %s", on);
        alarmsChanged.onNext(on);
    }

    public Observable<List<Float>> respirationMovement() {
        return respirationMovement;
    }

    public Observable<Integer> respirationRate() {
        return respirationRate;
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


    public MonitorBreathingViewModel(MikuApplication application) {
        super(application);

        repository.respirationMovement().subscribe(respirationMovement);
        repository.respirationRate().subscribe(respirationRate);
        repository.respirationStatus().subscribe(respirationStatus);

        // withLatestFrom drops a toggle until the repository has emitted both settings and a
        // device id. The new settings copy seven fields from the latest ones and put the toggle in
        // the sixth constructor slot. A failed request is handed to ErrorHandlerFunction, which
        // supplies the Single to use instead.
        addDisposable(alarmsChanged.withLatestFrom(repository.notificationSettings(),
                (b, settings) -> new NotificationSettings(settings.onMovement, settings.onNoMovement,
                        settings.onSound, settings.onAsleepAwake, settings.onOffline,
                        b, settings.onAsleep, settings.onAwake))
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(p -> this.client.setNotificationSettings(p.second, "me", p.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(n -> n.success)
                .map(n -> n.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(p -> {
                    // Only successful replies get here, paired with the device id that is current
                    // when the reply arrives.
                    repository.setDeviceNotifications(p.second, p.first);
                    java.util.Map<String, String> map = new HashMap<>();
                    map.put("On", String.valueOf(p.first.alarmTone));
                    application.analytics().logEvent("Monitor_Button_AlarmToggle", map);
                })
        );

        repository.notificationSettings()
                .map(s -> s.alarmTone)
                .subscribe(isAlarmsEnabled);

        // True only when deviceAccess equals "live"; a null value gives false.
        repository.currentDevice()
                .map(d -> d.realmGet$deviceAccess() != null && d.realmGet$deviceAccess().equals("live"))
                .subscribe(showNotificationsSubject);

    }
}
