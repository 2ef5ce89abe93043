/*
 * Backs a screen listing the users a device is shared with. UI calls push into subjects, and the
 * constructor wires each subject to the repository's device streams and to the client, with
 * results flowing out through the observable getters. The selected device lives only in the
 * repository, so choosing a device just stores its id there; the name list, selected index and
 * user list all follow from later repository emissions. The user list is fetched only once
 * onResume has fired and a current device exists, and again on each later resume or device change.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.SharedUser;
import com.taldalio.mikucare.ui.adapters.SharedUsersAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives row clicks from the shared-users list through clickSharedUser.
 */
public class SharedUserSettingsViewModel extends MikuViewModel implements SharedUsersAdapter.Delegate {
    private static final String TAG = "SharedUserSettingsVM";

    private final PublishSubject<Integer> selectDeviceSubject = PublishSubject.create();
    /**
     * BehaviorSubjects replay their last value, so a view that subscribes after construction still
     * gets the current names and index.
     */
    private final BehaviorSubject<List<String>> deviceNamesSubject = BehaviorSubject.create();
    private final BehaviorSubject<Integer> deviceIndexChangedSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    /**
     * Replays the last fetched list to new subscribers, and also receives the fetch chain's error
     * and completion.
     */
    private final BehaviorSubject<List<SharedUser>> users = BehaviorSubject.create();
    private final PublishSubject<Boolean> clickSkipSubject = PublishSubject.create();
    private final PublishSubject<Device> startStrangulationActivitySubject = PublishSubject.create();
    private final PublishSubject<Boolean> clickAddUserSubject = PublishSubject.create();
    private final PublishSubject<Device> startAddSharedUserSubject = PublishSubject.create();
    private final PublishSubject<SharedUser> startSharedUserDetailActivitySubject = PublishSubject.create();

    public void selectDevice(int index) {
        selectDeviceSubject.onNext(index);
    }

    public void onResume() {
        onResumeSubject.onNext(true);
    }

    public void clickSkip() {
        clickSkipSubject.onNext(true);
    }

    public void clickAddUser() {
        clickAddUserSubject.onNext(true);
    }

    public Observable<List<String>> deviceNames() {
        return deviceNamesSubject;
    }

    public Observable<Integer> deviceIndexChanged() {
        return deviceIndexChangedSubject;
    }

    public Observable<List<SharedUser>> users() {
        return users;
    }

    public Observable<Device> startStrangulationActivity() {
        return startStrangulationActivitySubject;
    }

    public Observable<Device> startAddSharedUserActivity() {
        return startAddSharedUserSubject;
    }

    public Observable<SharedUser> startSharedUserDetailActivity() {
        return startSharedUserDetailActivitySubject;
    }

    public SharedUserSettingsViewModel(MikuApplication application) {
        super(application);

        // Clicks before repository.devices() has emitted are dropped by withLatestFrom; the index
        // must lie within the latest list, or get throws inside the lambda and the error ends this
        // subscription.
        addDisposable(
                selectDeviceSubject
                        .withLatestFrom(repository.devices(), (index, devices) -> devices.get(index))
                        .subscribe(device -> repository.setCurrentDeviceId(device.realmGet$deviceId())));

        // Turns each device list into one list of names, using "Unknown" for a null subject name;
        // distinctUntilChanged uses List equality, so a new device list with the same names in the
        // same order emits nothing.
        repository.devices()
                .flatMap(devices -> Observable.fromIterable(devices)
                        .map(device -> device.realmGet$subjectName() != null ? device.realmGet$subjectName() : "Unknown")
                        .toList().toObservable())
                .distinctUntilChanged()
                .subscribe(deviceNamesSubject);

        // Finds the position of the current device in the list, e.g. ids [a, b, c] with current b
        // gives 1; -1 (id not in the list) is filtered out, so the view keeps its previous index.
        Observable.combineLatest(repository.currentDeviceId(), repository.devices(), (currentDeviceId, devices) -> {
            int i = 0;
            for (Device device : devices) {
                if (device.realmGet$deviceId().equals(currentDeviceId)) {
                    return i;
                }
                i++;
            }
            return -1;
        })
                .filter(index -> index > -1)
                .distinctUntilChanged()
                .subscribe(deviceIndexChangedSubject);

        // combineLatest holds back the fetch until the first onResume, then refetches for the
        // latest device on every resume and every device change.
        addDisposable(Observable.combineLatest(onResumeSubject, repository.currentDevice(), (onResume, device) -> device)
                .flatMapSingle(device -> client.deviceUsers(device.realmGet$deviceId())
                        .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .map(deviceUsersResponse -> deviceUsersResponse.users)
                .map(sharedUserList -> {
                    // Drops entries whose isOwner is exactly 1; any other value is kept, e.g.
                    // flags 1, 0, 0 leave two users.
                    List<SharedUser> resultList = new ArrayList<>();
                    for (SharedUser sharedUser : sharedUserList) {
                        if (sharedUser.isOwner != 1) {
                            resultList.add(sharedUser);
                        }
                    }

                    return resultList;
                })
                .subscribe(users::onNext, users::onError, users::onComplete));

        // Pairs the skip click with the latest current device; clicks before any device is known
        // are dropped.
        clickSkipSubject
                .withLatestFrom(repository.currentDevice(), (isEnabled, device) -> device)
                .subscribe(startStrangulationActivitySubject);

        // Same pairing as skip: the add screen gets the current device, and clicks before one is
        // known are dropped.
        clickAddUserSubject
                .withLatestFrom(repository.currentDevice(), (isEnabled, device) -> device)
                .subscribe(startAddSharedUserSubject);
    }

    @Override
    public void clickSharedUser(SharedUser sharedUser) {
        startSharedUserDetailActivitySubject.onNext(sharedUser);
    }
}
