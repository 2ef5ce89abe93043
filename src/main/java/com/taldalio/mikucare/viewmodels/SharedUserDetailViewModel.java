/*
 * Backs the detail screen for one shared user of the current device: it loads the selectable
 * relation values, saves relation and access-level changes, and removes the user after
 * confirmation. relationSubject and accessLevelSubject hold the latest value of each field and are
 * seeded from the given SharedUser. A change to one field is sent together with the latest value
 * of the other in an UpdateDeviceUserRequest. Removal takes two steps: clickRemove emits the user
 * for a prompt, then confirmRemoveSharedUser sends the delete and emits the user only on a
 * successful response.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.SharedUser;
import com.taldalio.mikucare.services.requests.UpdateDeviceUserRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import timber.log.Timber;

public class SharedUserDetailViewModel extends MikuViewModel {

    /**
     * Each onResume fetches relation values again, and relationValuesSubject replays the latest
     * list to new subscribers.
     */
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();

    private final BehaviorSubject<List<String>> relationValuesSubject = BehaviorSubject.create();

    private final BehaviorSubject<String> relationSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> clickRemoveSubject = PublishSubject.create();
    private final PublishSubject<SharedUser> promptRemoveSharedUser = PublishSubject.create();
    private final PublishSubject<SharedUser> confirmRemoveSharedUser = PublishSubject.create();
    private final PublishSubject<SharedUser> removedSharedUser = PublishSubject.create();
    private final BehaviorSubject<String> accessLevelSubject = BehaviorSubject.create();

    private final PublishSubject<String> changeAccessLevelSubject = PublishSubject.create();
    private final PublishSubject<String> changeRelationSubject = PublishSubject.create();

    public SharedUserDetailViewModel(MikuApplication application, SharedUser sharedUser) {
        super(application);

        /*
         * INITIALIZATION
         */

        onResumeSubject
                .flatMapSingle(v -> client.getSubjectRelationValues().onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> response.subjectRelationValues)
                .subscribe(relationValuesSubject);

        /*
         * save updated device user
         */

        addDisposable(changeRelationSubject
                .filter(s -> sharedUser.userId != null)
                .filter(s -> !s.isEmpty())
                .withLatestFrom(accessLevelSubject, UpdateDeviceUserRequest::new)
                .withLatestFrom(repository.currentDevice(), (b, device) -> new Pair<>(device, b))
                .flatMapSingle(p -> {
                    // A relation change reaches this step only if the shared user has a userId and
                    // the value is not empty. It is paired with the latest access level, and it is
                    // dropped if currentDevice has not yet emitted.
                    Device d = p.first;
                    UpdateDeviceUserRequest r = p.second;
                    return client.updateDeviceUser(d.realmGet$deviceId(), sharedUser.userId, r)
                            .onErrorResumeNext(new ErrorHandlerFunction<>());
                })
                .subscribe(d -> Timber.d("successfully saved device user")));

        // Mirrors the relation pipeline; the lambda puts relation first, so the request's argument
        // order matches the one built from a relation change.
        addDisposable(changeAccessLevelSubject
                .filter(s -> sharedUser.userId != null)
                .filter(s -> !s.isEmpty())
                .withLatestFrom(relationSubject, (accessLevel, relation) -> new UpdateDeviceUserRequest(relation, accessLevel))
                .withLatestFrom(repository.currentDevice(), (b, device) -> new Pair<>(device, b))
                .flatMapSingle(p -> {
                    Device d = p.first;
                    UpdateDeviceUserRequest r = p.second;
                    return client.updateDeviceUser(d.realmGet$deviceId(), sharedUser.userId, r)
                            .onErrorResumeNext(new ErrorHandlerFunction<>());
                })
                .subscribe(d -> Timber.d("successfully saved device user")));

        /*
         * CONFIRM REMOVE USER
         */

        clickRemoveSubject.map(ignored -> sharedUser).subscribe(promptRemoveSharedUser);

        // Uses the current device at confirmation time, and confirmations before it has emitted
        // are dropped. The user deleted is the one passed to confirmRemoveSharedUser, which need
        // not be the one given to the constructor.
        confirmRemoveSharedUser.withLatestFrom(repository.currentDevice(),
                        (user, device) -> new DeviceSharedUser(device.realmGet$deviceId(), user))
                .flatMapSingle(deviceSharedUser -> {
                    // A response without success emits nothing, so the screen gets no removal
                    // event.
                    return client.deleteDeviceUser(deviceSharedUser.deviceId, deviceSharedUser.sharedUser)
                            .onErrorResumeNext(new ErrorHandlerFunction<>());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .filter(response -> response.success)
                .map(response -> response.sharedUser)
                .subscribe(removedSharedUser);

        /*
         * ON NEXT
         */

        changeRelationSubject.subscribe(relationSubject);

        // These relays are subscribed after the save pipelines. The seeding below gives each
        // withLatestFrom a value for the other field before any user change.
        changeAccessLevelSubject.subscribe(accessLevelSubject);

        relationSubject.onNext(sharedUser.subjectRelation);

        accessLevelSubject.onNext(sharedUser.accessLevel);
    }

    public void onResume() {
        onResumeSubject.onNext(true);
    }

    public void relation(CharSequence relation) {
        this.changeRelationSubject.onNext(relation.toString());
    }

    public void clickRemove() {
        clickRemoveSubject.onNext(true);
    }

    public void confirmRemoveSharedUser(SharedUser user) {
        confirmRemoveSharedUser.onNext(user);
    }

    public void accessLevel(CharSequence al) {
        this.changeAccessLevelSubject.onNext(al.toString());
    }

    public Observable<List<String>> relationValues() {
        return relationValuesSubject;
    }

    public Observable<SharedUser> promptRemoveSharedUser() {
        return promptRemoveSharedUser;
    }

    public Observable<SharedUser> removedSharedUser() {
        return removedSharedUser;
    }

    /**
     * Returns the raw change stream, so it also emits the empty strings that the save pipeline
     * ignores.
     */
    public Observable<String> relationChanged() {
        return changeRelationSubject;
    }

    /**
     * Pairs the device id with the user so the delete call gets both from one value.
     */
    private static class DeviceSharedUser {
        String deviceId;
        SharedUser sharedUser;

        DeviceSharedUser(String deviceId, SharedUser sharedUser) {
            this.deviceId = deviceId;
            this.sharedUser = sharedUser;
        }
    }
}
