package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceSensitivity;
import com.taldalio.mikucare.models.NotificationSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Control the push notification and alarm settings.
 *
 */

public class NotificationSettingsViewModel extends MikuViewModel {

    /**
     * Each setter pushes into a PublishSubject that the constructor subscribes to. A value pushed
     * before construction finishes has no subscriber and is dropped.
     */
    private final PublishSubject<Integer> selectDeviceSubject = PublishSubject.create();
    /**
     * BehaviorSubjects replay their latest value, so a view that subscribes late still gets the
     * current names, index, settings and sensitivity.
     */
    private final BehaviorSubject<List<String>> deviceNamesSubject = BehaviorSubject.create();
    private final BehaviorSubject<Integer> deviceIndexChangedSubject = BehaviorSubject.create();
    private final BehaviorSubject<NotificationSettings> notificationSettingsSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> alarmsChangedSubject = PublishSubject.create();
    private final PublishSubject<Boolean> pushNotificationsChangedSubject = PublishSubject.create();
    private final PublishSubject<Boolean> noMovementChangedSubject = PublishSubject.create();
    private final PublishSubject<Boolean> soundChangedSubject = PublishSubject.create();
    private final PublishSubject<Boolean> asleepChangedSubject = PublishSubject.create();
    private final PublishSubject<Boolean> awakeChangedSubject = PublishSubject.create();
    private final BehaviorSubject<DeviceSensitivity> sensitivitySubject = BehaviorSubject.create();
    private final PublishSubject<Integer> soundSensitivityChangedSubject = PublishSubject.create();
    private final PublishSubject<Integer> sleepSensitivityChangedSubject = PublishSubject.create();
    private final PublishSubject<Integer> wakeSensitivityChangedSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> canAdjustSoundSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> canAdjustSleepSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> canAdjustWakeSubject = BehaviorSubject.create();
    /**
     * Starts false so the controls stay disabled until the peer connection reports that its API is
     * available.
     */
    private final BehaviorSubject<Boolean> enableControlsSubject = BehaviorSubject.createDefault(false);

    /**
     * The Care+ pipeline below copies every field unchanged and never uses the pushed value. A
     * toggle here only re-sends the current settings.
     */
    private final PublishSubject<Boolean> careplusNotificationsChangedSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> enableCarePlusSubject = BehaviorSubject.create();


    /**
     * Select the device to work with.
     *
     * @param deviceIndex the index of the device to work with
     */
    public void selectDevice(int deviceIndex) {
        // The index is resolved against the latest device list. An index outside that list throws
        // from List.get inside the subscription.
        selectDeviceSubject.onNext(deviceIndex);
    }

    /**
     * Enable or disable alarms.
     *
     * @param alarms true to enable alarms, false to disable
     */
    public void setAlarms(boolean alarms) {
        // Only the alarms toggle is logged to analytics. The other toggles are logged to Timber
        // only.
        Timber.d("set alarms: %s", alarms);
        Map<String, String> params = new HashMap<>();
        // Analytics parameters are strings, so the flag is sent as "true" or "false".
        params.put("On", String.valueOf(alarms));
        application.analytics().logEvent("Settings_Alarms", params);
        alarmsChangedSubject.onNext(alarms);
    }

    /**
     * Enable or disable push notifications.
     *
     * @param pushNotifications true to enable push notifications, false to disable
     */
    public void setPushNotifications(boolean pushNotifications) {
        Timber.d("set push notifications: %s", pushNotifications);
        pushNotificationsChangedSubject.onNext(pushNotifications);
    }

    /**
     * Enable or disable no movement alarms.
     *
     * @param noMovement true to enable no movement alarms, false to disable
     */
    public void setNoMovement(boolean noMovement) {
        Timber.d("set no movement: %s", noMovement);
        noMovementChangedSubject.onNext(noMovement);
    }

    /**
     * Enable or disable sound alarms.
     *
     * @param sound true to enable sound alarms, false to disable
     */
    public void setSound(boolean sound) {
        Timber.d("set sound: %s", sound);
        soundChangedSubject.onNext(sound);
    }

    /**
     * Enable or disable sleep alarms.
     *
     * @param asleep true to enable sleep alarms, false to disable
     */
    public void setAsleep(boolean asleep) {
        asleepChangedSubject.onNext(asleep);
    }

    /**
     * Enable or disable awake alarms.
     *
     * @param awake true to enable awake alarms, false to disable
     */
    public void setAwake(boolean awake) {
        awakeChangedSubject.onNext(awake);
    }

    /**
     * Set the sound sensitivity.
     *
     * @param progress the new sound sensitivity
     */
    public void setSoundSensitivity(int progress) {
        // Sensitivity values go straight to the peer connection. Repeated equal values are dropped
        // by distinctUntilChanged, and the value is not saved to the backend.
        soundSensitivityChangedSubject.onNext(progress);
    }

    /**
     * Set the sleep sensitivity.
     *
     * @param progress the new sleep sensitivity
     */
     public void setSleepSensitivity(int progress) {
        sleepSensitivityChangedSubject.onNext(progress);
    }

    /**
     * Set the wake sensitivity.
     *
     * @param progress the new wake sensitivity
     */
    public void setWakeSensitivity(int progress) {
        wakeSensitivityChangedSubject.onNext(progress);
    }

    /**
     * Enable or disable Care+ notifications.
     *
     * @param pushNotifications true to enable Care+ notifications, false to disable
     */
    public void setCarePlusNotifications(boolean pushNotifications) {
        Timber.d("set care+ notifications: %s", pushNotifications);
        careplusNotificationsChangedSubject.onNext(pushNotifications);
    }

    /**
     * Get the names of all devices.
     *
     * @return all names of all devices
     */
    public Observable<List<String>> deviceNames() {
        return deviceNamesSubject;
    }

    /**
     * Get a value indicating which device is currently selected.
     *
     * @return the index of the selected device
     */
    public Observable<Integer> deviceIndexChanged() {
        return deviceIndexChangedSubject;
    }

    /**
     * Get the notification settings.
     *
     * @return the notification settings
     */
    public Observable<NotificationSettings> notificationSettings() {
        return notificationSettingsSubject;
    }


    /**
     * Get the sensitivity settings.
     *
     * @return the sensitivity settings
     */
    public Observable<DeviceSensitivity> sensitivity() {
        return sensitivitySubject;
    }

    /**
     * Emits true only when the sound notification setting is on and the current device supports
     * sound sensitivity.
     */
    public Observable<Boolean> canAdjustSound() {
        return canAdjustSoundSubject;
    }

    /**
     * Emits true only when the asleep notification setting is on and the current device supports
     * asleep sensitivity.
     */
    public Observable<Boolean> canAdjustSleep() {
        return canAdjustSleepSubject;
    }

    /**
     * Emits true only when the awake notification setting is on and the current device supports
     * awake sensitivity.
     */
    public Observable<Boolean> canAdjustWake() {
        return canAdjustWakeSubject;
    }

    /**
     * Follows the peer connection's API availability, which is deduplicated. It stays false if no
     * peer connection ever exists.
     */
    public Observable<Boolean> enableControls() {
        return enableControlsSubject;
    }

    /**
     * Mirrors the carePlus flag of the current device.
     */
    public Observable<Boolean> enableCarePlus() {
        return enableCarePlusSubject;
    }

    /**
     * Several chains below subscribe without addDisposable, so they are never disposed with this
     * view model. Each toggle chain builds the new settings from the latest settings value, sends
     * them for the latest device id, and stores the server's reply only when it reports success. A
     * failed or unsuccessful request leaves the stored settings unchanged.
     */
    public NotificationSettingsViewModel(MikuApplication application) {
        super(application);

        // User selects a device
        addDisposable(selectDeviceSubject
                .withLatestFrom(repository.devices(), (deviceIndex, devices) -> devices.get(deviceIndex))
                .subscribe(device -> repository.setCurrentDeviceId(device.realmGet$deviceId())));

        // Get the device names
        repository.devices()
                .flatMap(devices -> Observable
                        .fromIterable(devices)
                        .map(device -> device.realmGet$subjectName() != null ? device.realmGet$subjectName() : "Unknown")
                        .toList()
                        .toObservable()
                )
                .distinctUntilChanged()
                .subscribe(deviceNamesSubject);

        // Determine the selected device number
        Observable
                .combineLatest(
                        repository.currentDeviceId(),
                        repository.devices(),
                        (deviceId, devices) -> {
                            // Linear search for the current device id. It yields -1 when the id is
                            // not in the list, for example while the device list is still loading,
                            // and the filter below drops that.
                            int deviceIndex = 0;
                            for (Device device : devices) {
                                // Calls equals on the listed device's id, so a device with a null
                                // id in the list would throw here.
                                if (device.realmGet$deviceId().equals(deviceId)) {
                                    return deviceIndex;
                                }
                                deviceIndex++;
                            }
                            return -1;
                        })
                .filter(deviceIndex -> deviceIndex > -1)
                .distinctUntilChanged()
                .subscribe(deviceIndexChangedSubject);

        // Get the notification settings when the device changes
        addDisposable(repository.currentDeviceId()
                .flatMapSingle(deviceId -> client.getNotificationSettings(deviceId, "me")
                        .onErrorResumeNext(new ErrorHandlerFunction<>())
                )
                .observeOn(AndroidSchedulers.mainThread())
                .filter(response -> response.notificationSettings != null)
                .map(response -> response.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(response -> repository.setDeviceNotifications(response.second, response.first))
        );

        // Get the notification settings when the value changes
        repository.notificationSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notificationSettingsSubject);

        // Handle the alarms changed subject

        addDisposable(alarmsChangedSubject
                // Update the value of the notification settings
                .withLatestFrom(notificationSettingsSubject, (alarms, notificationSettings) -> new NotificationSettings(
                                notificationSettings.onMovement,
                                notificationSettings.onNoMovement,
                                notificationSettings.onSound,
                                notificationSettings.onAsleepAwake,
                                notificationSettings.onOffline,
                                alarms,
                                notificationSettings.onAsleep,
                                notificationSettings.onAwake
                        )
                )
                // Update the backend services with the changed value
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(request -> client.setNotificationSettings(request.second, "me", request.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                // Set the updated value in the repository
                .filter(response -> response.success)
                .map(response -> response.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(request -> repository.setDeviceNotifications(request.second, request.first))
        );

        // Handle the push notifications changed subject

        addDisposable(pushNotificationsChangedSubject
                // Update the value of the notification settings
                .withLatestFrom(notificationSettingsSubject, (push, notificationSettings) -> new NotificationSettings(
                                notificationSettings.onMovement,
                                notificationSettings.onNoMovement,
                                notificationSettings.onSound,
                                notificationSettings.onAsleepAwake,
                                push,
                                notificationSettings.alarmTone,
                                notificationSettings.onAsleep,
                                notificationSettings.onAwake
                        )
                )
                // Update the backend services with the changed value
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(request -> client.setNotificationSettings(request.second, "me", request.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                // Set the updated value in the repository
                .filter(response -> response.success)
                .map(response -> response.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(request -> repository.setDeviceNotifications(request.second, request.first))
        );

        // Handle the no movement alarms changed subject

        addDisposable(noMovementChangedSubject
                // Update the value of the notification settings
                .withLatestFrom(notificationSettingsSubject, (noMovement, notificationSettings) -> new NotificationSettings(
                                notificationSettings.onMovement,
                                noMovement,
                                notificationSettings.onSound,
                                notificationSettings.onAsleepAwake,
                                notificationSettings.onOffline,
                                notificationSettings.alarmTone,
                                notificationSettings.onAsleep,
                                notificationSettings.onAwake
                        )
                )
                // Update the backend services with the changed value
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(request -> client.setNotificationSettings(request.second, "me", request.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                // Set the updated value in the repository
                .filter(response -> response.success)
                .map(response -> response.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(request -> repository.setDeviceNotifications(request.second, request.first))
        );

        // Handle the sound alarms changed subject

        addDisposable(soundChangedSubject
                // Update the value of the notification settings
                .withLatestFrom(notificationSettingsSubject, (sound, notificationSettings) -> new NotificationSettings(
                                notificationSettings.onMovement,
                                notificationSettings.onNoMovement,
                                sound,
                                notificationSettings.onAsleepAwake,
                                notificationSettings.onOffline,
                                notificationSettings.alarmTone,
                                notificationSettings.onAsleep,
                                notificationSettings.onAwake
                        )
                )
                // Update the backend services with the changed value
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(request -> client.setNotificationSettings(request.second, "me", request.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                // Set the updated value in the repository
                .filter(response -> response.success)
                .map(response -> response.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(request -> repository.setDeviceNotifications(request.second, request.first))
        );

        // Handle the asleep alarms changed subject

        addDisposable(asleepChangedSubject
                // Update the value of the notification settings
                .withLatestFrom(notificationSettingsSubject, (asleep, notificationSettings) -> new NotificationSettings(
                                notificationSettings.onMovement,
                                notificationSettings.onNoMovement,
                                notificationSettings.onSound,
                                notificationSettings.onAsleepAwake,
                                notificationSettings.onOffline,
                                notificationSettings.alarmTone,
                                asleep,
                                notificationSettings.onAwake
                        )
                )
                // Update the backend services with the changed value
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(request -> client.setNotificationSettings(request.second, "me", request.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                // Set the updated value in the repository
                .filter(response -> response.success)
                .map(response -> response.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(request -> repository.setDeviceNotifications(request.second, request.first))
        );

        // Handle the awake alarms changed subject

        addDisposable(awakeChangedSubject
                // Update the value of the notification settings
                .withLatestFrom(notificationSettingsSubject, (awake, notificationSettings) -> new NotificationSettings(
                                notificationSettings.onMovement,
                                notificationSettings.onNoMovement,
                                notificationSettings.onSound,
                                notificationSettings.onAsleepAwake,
                                notificationSettings.onOffline,
                                notificationSettings.alarmTone,
                                notificationSettings.onAsleep,
                                awake
                        )
                )
                // Update the backend services with the changed value
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(request -> client.setNotificationSettings(request.second, "me", request.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                // Set the updated value in the repository
                .filter(response -> response.success)
                .map(response -> response.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(request -> repository.setDeviceNotifications(request.second, request.first))
        );

        // Handle the Care+ notifications changed subject

        addDisposable(careplusNotificationsChangedSubject
                // Update the value of the notification settings
                .withLatestFrom(notificationSettingsSubject, (push, notificationSettings) -> new NotificationSettings(
                                notificationSettings.onMovement,
                                notificationSettings.onNoMovement,
                                notificationSettings.onSound,
                                notificationSettings.onAsleepAwake,
                                notificationSettings.onOffline,
                                notificationSettings.alarmTone,
                                notificationSettings.onAsleep,
                                notificationSettings.onAwake
                        )
                )
                // Update the backend services with the changed value
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .flatMapSingle(request -> client.setNotificationSettings(request.second, "me", request.first)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                // Set the updated value in the repository
                .filter(response -> response.success)
                .map(response -> response.notificationSettings)
                .withLatestFrom(repository.currentDeviceId(), Pair::new)
                .subscribe(request -> repository.setDeviceNotifications(request.second, request.first))
        );

        // Determine if we should be able to adjust the sound
        Observable.combineLatest(
                notificationSettingsSubject,
                repository.currentDevice(),
                (notificationSettings, device) -> notificationSettings.onSound && device.realmGet$soundSensitivity()
        ).subscribe(canAdjustSoundSubject);

        // Handle the sound sensitivity changed subject
        addDisposable(soundSensitivityChangedSubject
                        .distinctUntilChanged()
                        .subscribe(progress -> { if (application.peerConnectionClient() != null) application.peerConnectionClient().setSoundSensitivity(progress); })
        );

        // Determine if we should be able to adjust the sleep
        Observable.combineLatest(
                notificationSettingsSubject,
                repository.currentDevice(),
                (notificationSettings, device) -> notificationSettings.onAsleep && device.realmGet$asleepSensitivity()
        ).subscribe(canAdjustSleepSubject);

        // Handle the sleep sensitivity changed subject
        addDisposable(sleepSensitivityChangedSubject
                        .distinctUntilChanged()
                        .subscribe(progress -> { if (application.peerConnectionClient() != null) application.peerConnectionClient().setSleepSensitivity(progress); })
        );

        // Determine if we should be able to adjust the wake
        Observable.combineLatest(
                notificationSettingsSubject,
                repository.currentDevice(),
                (notificationSettings, device) -> notificationSettings.onAwake && device.realmGet$awakeSensitivity()
        ).subscribe(canAdjustWakeSubject);

        // Handle the wake sensitivity changed subject
        addDisposable(wakeSensitivityChangedSubject
                .distinctUntilChanged()
                .subscribe(progress -> { if (application.peerConnectionClient() != null) application.peerConnectionClient().setWakeSensitivity(progress); })
        );

        // Monitor the service
        addDisposable(repository.serviceConnected()
                .filter(connected -> connected)
                .subscribe(connected -> {
                    // The peer connection may only exist after the service connects, so its
                    // streams are subscribed again at that point. Each reconnect adds another set
                    // of subscriptions.
                    Timber.d("service connected");
                    observePeerConnection();
                })
        );

        // Determine when the device changes
        addDisposable(repository.currentDevice()
                // Tell the device to send the sensitivity immediately
                .subscribe(device -> { if (application.peerConnectionClient() != null) application.peerConnectionClient().getSensitivity(); })
        );

        // Get the sensitivity settings

        repository.sensitivity()
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(sensitivitySubject);

        // Determine whether Care+ is available for the current device
        repository.currentDevice()
                .map(device -> device.realmGet$carePlus())
                .subscribe(enableCarePlusSubject);

        // Observe the peer connection, if needed
        observePeerConnection();
    }

    /**
     * Does nothing while the peer connection is null. Both the constructor and every service
     * connection call it, so the sensitivity and control streams can end up subscribed more than
     * once.
     */
    private void observePeerConnection() {
        // The sensitivity is paired with the device id that is current when it arrives, not the id
        // of the device that sent it.
        Timber.d("observe peer connection");
        // If the peer connection is available
        if (application.peerConnectionClient() != null) {
            // Handle the sensitivity
            addDisposable(application.peerConnectionClient().sensitivity()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .withLatestFrom(repository.currentDeviceId(), (sensitivity, deviceId) -> new Pair<>(deviceId, sensitivity))
                    .subscribe(response -> repository.setDeviceSensitivity(response.first, response.second))
            );
            // Determine when to enable the controls
            application.peerConnectionClient().apiAvailable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe(enableControlsSubject);
        }
    }
}
