/*
 * Feeds a settings screen with flags derived from the current device, and turns button clicks into
 * navigation events that carry a device. The owner, forced-update, vitals-display and has-device
 * flags are BehaviorSubjects that mirror repository.currentDevice(), so a screen that subscribes
 * late still gets the last value. Each click subject is paired through withLatestFrom with a
 * device resolved from the device list and the current device id.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.viewmodels.data.CurrentDevice;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class SettingsViewModel extends MikuViewModel {

    /**
     * Has no initial value, so subscribers see nothing until a device has emitted;
     * hasDeviceSubject instead starts at false.
     */
    private final BehaviorSubject<Boolean> isVitalsDisplay = BehaviorSubject.create();
    private final PublishSubject<Boolean> clickWifiSetup = PublishSubject.create();
    private final PublishSubject<Boolean> clickUsers = PublishSubject.create();
    private final PublishSubject<Device> startWifiSetupActivity = PublishSubject.create();
    private final PublishSubject<Device> startSharedUsersSettingsActivity = PublishSubject.create();
    private final BehaviorSubject<Boolean> isDeviceOwner = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> forceOtaSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> clickDeviceSettingsSubject = PublishSubject.create();
    private final PublishSubject<Device> startDeviceSettingsSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> hasDeviceSubject = BehaviorSubject.createDefault(false);

    public SettingsViewModel(MikuApplication application) {
        super(application);

        Timber.d("SettingsViewModel init");

        // Resolves the device by pairing the latest device list with the latest current device id.
        // An error is replaced by a stream that never emits or ends, so clicks keep using the last
        // device resolved before the error.
        Observable<Device> currentDevice = Observable.combineLatest(repository.devices(), repository.currentDeviceId(), CurrentDevice::new)
                .map(currDevice -> currDevice.device)
                .onErrorResumeNext((Throwable e) -> Observable.never());

        // Each click is replaced by the latest resolved device; clicks before one exists are
        // dropped.
        addDisposable(clickUsers.withLatestFrom(currentDevice, (ignored, device) -> device)
                .subscribe(startSharedUsersSettingsActivity::onNext, startSharedUsersSettingsActivity::onError, startSharedUsersSettingsActivity::onComplete));

        addDisposable(clickWifiSetup.withLatestFrom(currentDevice, (aBoolean, device) -> device)
                .subscribe(startWifiSetupActivity::onNext, startWifiSetupActivity::onError, startWifiSetupActivity::onComplete));

        // Only this flag is moved to the main thread; the other device flags emit on whatever
        // thread currentDevice uses.
        addDisposable(repository.currentDevice()
                .map(Device::isPrimaryUser)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isDeviceOwner::onNext, isDeviceOwner::onError, isDeviceOwner::onComplete));

        addDisposable(repository.currentDevice()
                .map(d -> d.otaUpdate().isForced())
                .subscribe(forceOtaSubject::onNext, forceOtaSubject::onError, forceOtaSubject::onComplete));

        // True only when the vitals display string equals exactly "vitals".
        addDisposable(repository.currentDevice()
                .map(d -> d.realmGet$vitalsDisplay().equals("vitals"))
                .subscribe(isVitalsDisplay::onNext, isVitalsDisplay::onError, isVitalsDisplay::onComplete));

        addDisposable(clickDeviceSettingsSubject.withLatestFrom(currentDevice, (s, d) -> d)
                .subscribe(startDeviceSettingsSubject::onNext, startDeviceSettingsSubject::onError, startDeviceSettingsSubject::onComplete));

        // Becomes true on the first device emission and is never set back to false here.
        addDisposable(repository.currentDevice()
                .map(d -> true)
                .subscribe(hasDeviceSubject::onNext, hasDeviceSubject::onError, hasDeviceSubject::onComplete));
    }

    /*
     * actions
     */

    public void clickWifiSetup() {
        clickWifiSetup.onNext(true);
    }

    public void clickUsers() {
        clickUsers.onNext(true);
    }

    public void clickDeviceSettings() {
        clickDeviceSettingsSubject.onNext(true);
    }

    /*
     * data
     */

    public Observable<Boolean> isVitalsDisplay() {
        return isVitalsDisplay;
    }

    public Observable<Device> startSharedUsersSettingsActivity() {
        return startSharedUsersSettingsActivity;
    }

    public Observable<Device> startWifiSetupActivity() {
        return startWifiSetupActivity;
    }

    public Observable<Boolean> isDeviceOwner() {
        return isDeviceOwner;
    }

    public Observable<Boolean> forceOta() {
        return forceOtaSubject;
    }

    public Observable<Device> startDeviceSettingsActivity() {
        return startDeviceSettingsSubject;
    }

    public Observable<Boolean> hasDevice() {
        return hasDeviceSubject;
    }
}
