/*
 * Backs the away-monitor screen. Toggling alarms copies the latest notification settings with only
 * the alarm tone changed, sends them for the current device, and on a successful reply stores the
 * returned settings and logs an analytics event. It also exposes state taken from the repository:
 * the alarm flag, the subject name, and whether device access is "live".
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.NotificationSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public class MonitorAwayViewModel extends MikuViewModel {
	private final PublishSubject<Boolean> alarmsChanged = PublishSubject.create();
	public void setAlarms(boolean isEnabled) {  alarmsChanged.onNext(isEnabled); }

	private final BehaviorSubject<Boolean> isAlarmsEnabled = BehaviorSubject.create();
	public Observable<Boolean> isAlarmsEnabled() { return isAlarmsEnabled; }

	private final BehaviorSubject<String> babyNameSubject = BehaviorSubject.create();
	public Observable<String> babyName() { return babyNameSubject; }

	private final BehaviorSubject<Boolean> showNotificationsSubject = BehaviorSubject.create();
	public Observable<Boolean> showNotifications() { return showNotificationsSubject; }

	public MonitorAwayViewModel(MikuApplication application) {
		super(application);

		// Both withLatestFrom sources must have emitted before a toggle gets through; earlier
		// toggles are dropped.
		addDisposable(alarmsChanged
				.withLatestFrom(repository.notificationSettings(), (alarms, notificationSettings) -> new NotificationSettings(
						notificationSettings.onMovement,
						notificationSettings.onNoMovement,
						notificationSettings.onSound,
						notificationSettings.onAsleepAwake,
						notificationSettings.onOffline,
						alarms,  // on Alarm Tone
						notificationSettings.onAsleep,
						notificationSettings.onAwake
				))
				.withLatestFrom(repository.currentDeviceId(), Pair::new)
				.flatMapSingle(pair -> client.setNotificationSettings(pair.second, "me", pair.first).onErrorResumeNext(new ErrorHandlerFunction<>()))
				.observeOn(AndroidSchedulers.mainThread())
				.filter(r -> r.success)
				.map(r -> r.notificationSettings)
				.withLatestFrom(repository.currentDeviceId(), Pair::new)
				.subscribe(pair -> {
							// The device id here is read again when the reply arrives rather than
							// carried over from the request. Replies without success were filtered
							// out above, so stored settings change only on success.
							repository.setDeviceNotifications(pair.second, pair.first);

							// analytics
							Map<String, String> options = new HashMap<>();
							// Analytics records the alarm state the server returned, for example
							// "true", not the value the user requested.
							options.put("On", String.valueOf(pair.first.alarmTone));

							application.analytics().logEvent("Monitor_Button_AlarmToggle", options);
						}
				));

		// Mirrors the alarmTone field of every notification-settings emission from the repository.
		repository.notificationSettings().map(n -> n.alarmTone).subscribe(isAlarmsEnabled);

		repository.currentDevice().map(Device::realmGet$subjectName).subscribe(babyNameSubject);

		repository.currentDevice()
				.map(device -> device.realmGet$deviceAccess() != null && device.realmGet$deviceAccess().equals("live"))
				.subscribe(showNotificationsSubject);
	}
}
