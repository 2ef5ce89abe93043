/*
 * Edits a device's subject details (name, date of birth, gender, premature flag and relation) and
 * saves them to the server. The device id passed in is fetched through the client, stored in the
 * repository and pushed into deviceSubject, which pre-fills each field subject; later view calls
 * overwrite those fields. next() turns the latest field values plus the default time zone into a
 * DeviceSettingsRequest sent by updateDeviceSettings. The success flag returns through
 * successSubject: on true, the fields are copied into the fetched device and saved again, and that
 * device is emitted on deviceSaved either way. Relation choices are reloaded from the client on
 * each onResume().
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceDetails;
import com.taldalio.mikucare.services.requests.DeviceSettingsRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function5;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import org.joda.time.DateTimeZone;

import timber.log.Timber;

public class AddYourBabyViewModel extends MikuViewModel {

    private final BehaviorSubject<String> deviceIdSubject = BehaviorSubject.create();
    private final BehaviorSubject<Device> deviceSubject = BehaviorSubject.create();

    /**
     * The field subjects have defaults so the combineLatest in the constructor emits from the
     * start, before the fetched device fills them in.
     */
    private final BehaviorSubject<String> nameSubject = BehaviorSubject.createDefault("");
    private final BehaviorSubject<String> dobSubject = BehaviorSubject.createDefault("");
    private final BehaviorSubject<String> genderSubject = BehaviorSubject.createDefault("");
    private final BehaviorSubject<Boolean> isPrematureSubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<Boolean> nextSubject = PublishSubject.create();
    /**
     * Carries the server's success flag from requests() to the step that copies and saves the
     * fields.
     */
    private final PublishSubject<Boolean> successSubject = PublishSubject.create();
    private final PublishSubject<Device> deviceSavedSubject = PublishSubject.create();
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final BehaviorSubject<List<String>> relationValuesSubject = BehaviorSubject.create();
    private final BehaviorSubject<String> relationSubject = BehaviorSubject.createDefault("");

    public void onResume() {
        onResumeSubject.onNext(true);
    }

    public void name(CharSequence name) {
        Timber.d("change name to %s", name);
        nameSubject.onNext(name.toString());
    }

    public void dob(String dob) {
        Timber.d("change dob to %s", dob);
        dobSubject.onNext(dob);
    }

    public void gender(String gender) {
        Timber.d("change gender to %s", gender);
        genderSubject.onNext(gender);
    }

    public void isPremature(boolean premature) {
        Timber.d("change premature to %s", premature);
        isPrematureSubject.onNext(premature);
    }

    public void next() {
        Timber.d("on next for next subject");
        nextSubject.onNext(true);
    }

    public void relation(CharSequence relation) {
        relationSubject.onNext(relation.toString());
    }

    public Observable<Device> device() {
        return deviceSubject;
    }

    public Observable<Device> deviceSaved() {
        return deviceSavedSubject;
    }

    public Observable<List<String>> relationValues() {
        return relationValuesSubject;
    }

    public AddYourBabyViewModel(final MikuApplication application, final String deviceId) {
        super(application);

        Timber.d("init baby with device id: %s", deviceId);
        // Each id is fetched, wrapped in a new Device, stored in the repository and becomes the
        // device the form edits.
        addDisposable(deviceIdSubject.flatMapSingle(id -> application.client().device(id)
        .onErrorResumeNext(new ErrorHandlerFunction<>()))
        .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    DeviceDetails d = r.device;
                    Device device = new Device(d);
                    repository.addDevice(device);
                    Timber.d("fetched device: %s", device);
            deviceSubject.onNext(device);
        }));

        // Null values from the server are filtered out, so the field keeps its current value
        // instead.
        deviceSubject.filter(d -> d.realmGet$subjectName() != null).map(d -> d.realmGet$subjectName())
                .map(name -> {
                    Timber.d("set name to %s", name);
                    return name;
                })
                .subscribe(nameSubject);

        deviceSubject.filter(d -> d.realmGet$subjectGender() != null).map(d -> d.realmGet$subjectGender())
                .map(gender -> {
                    Timber.d("set gender to %s", gender);
                    return gender;
                })
                .subscribe(genderSubject);

        deviceSubject.map(d -> d.realmGet$subjectIsPremature())
                .map(premature -> {
                    Timber.d("set premature to %s", premature);
                    return premature;
                })
                .subscribe(isPrematureSubject);

        deviceSubject.filter(d -> d.realmGet$subjectDob() != null).map(d -> d.realmGet$subjectDob())
                .map(dob -> {
                    Timber.d("set dob to %s", dob);
                    return dob;
                })
                .subscribe(dobSubject);

        // Relation is sent with the other fields by requests() and copied into the local device on
        // success.
        deviceSubject.filter(d -> d.realmGet$subjectRelation() != null).map(d -> d.realmGet$subjectRelation()).subscribe(relationSubject);

        // Builds a Device that is never stored, used only to carry the current field values as one
        // object.
        Function5<String, String, String, Boolean, String, Device> toDevice = (name, dob, gender, premature, relation) -> {
            Timber.d("creating device baby from params");
            Device d = new Device();
            d.realmSet$subjectName(name);
            d.realmSet$subjectDob(dob);
            d.realmSet$subjectGender(gender);
            d.realmSet$subjectIsPremature(premature);
            d.realmSet$subjectRelation(relation);
            return d;
        };

        // Emits a new snapshot whenever any of the five fields changes; both the request and the
        // success step read its latest value.
        Observable<Device> required = Observable.combineLatest(nameSubject, dobSubject, genderSubject, isPrematureSubject, relationSubject, toDevice);

        requests(application, deviceId, required);

        // On success, the snapshot's fields are copied into the fetched device and saved. On
        // failure the unchanged device is still emitted, so deviceSaved fires after every response
        // once a device exists.
        successSubject.withLatestFrom(deviceSubject, required, (success, d, baby) -> {
            if (success) {
                d.realmSet$subjectName(baby.realmGet$subjectName());
                d.realmSet$subjectDob(baby.realmGet$subjectDob());
                d.realmSet$subjectGender(baby.realmGet$subjectGender());
                d.realmSet$subjectIsPremature(baby.realmGet$subjectIsPremature());
                d.realmSet$subjectRelation(baby.realmGet$subjectRelation());
                repository.addDevice(d);
            }
            return d;
        }).subscribe(deviceSavedSubject);

        // Pushed only after all subscriptions exist, so the fetched device reaches every field
        // subject. With a null id nothing is fetched, and successes are dropped for lack of a
        // device.
        if (deviceId != null) {
            deviceIdSubject.onNext(deviceId);
        }

        // Each onResume reloads the relation choices; the BehaviorSubject replays the last list to
        // views that subscribe later.
        onResumeSubject.flatMapSingle(response -> client.getSubjectRelationValues()
                .onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> response.subjectRelationValues)
                .subscribe(relationValuesSubject);
    }

    /**
     * On each next(), takes the latest snapshot, adds the default Joda time zone ID (for example
     * "Europe/Paris") and sends it as the settings for deviceId; the response's success flag goes
     * to successSubject.
     */
    private void requests(MikuApplication application, String deviceId, Observable<Device> required) {
        addDisposable(nextSubject.withLatestFrom(required, (b, baby) -> {
            Timber.d("combining data for submission");

            DateTimeZone timeZone = DateTimeZone.getDefault();
            String zoneID = timeZone.getID();

            DeviceSettingsRequest request = new DeviceSettingsRequest();
            request.subjectName = baby.realmGet$subjectName();
            request.subjectDob = baby.realmGet$subjectDob();
            request.subjectGender = baby.realmGet$subjectGender();
            request.subjectIsPremature = baby.realmGet$subjectIsPremature();
            request.subjectRelation = baby.realmGet$subjectRelation();
            request.timezone = zoneID;
            return request;
        }).flatMapSingle(request -> {
           Timber.d("updating device settings");
           return application.client().updateDeviceSettings(deviceId, request)
                   .onErrorResumeNext(new ErrorHandlerFunction<>());
        })
                .map(response -> response.success)
        .subscribe(success -> {
            Timber.d("SUCCESS: %s", success);
            successSubject.onNext(success);
        }));
    }
}
