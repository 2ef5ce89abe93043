/*
 * Drives a device detail screen from a BehaviorSubject holding the current device, which the
 * constructor seeds and updateDevice replaces. Streams derived from it expose the id, hostname,
 * version and display name, and each id triggers a server fetch of device details. Removal for a
 * primary user goes through a delete call that returns a confirmation code, then a confirm call;
 * for other users it removes only the current user from the device. Either success clears local
 * device state and tears down the peer connection before deviceRemoved fires. Each onResume
 * reloads capabilities and updates whether positioning is shown.
 */
package com.taldalio.mikucare.viewmodels;

import android.net.nsd.NsdServiceInfo;
import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceCapabilities;
import com.taldalio.mikucare.models.DeviceDetails;
import com.taldalio.mikucare.services.requests.DeleteDeviceRequest;
import com.taldalio.mikucare.services.requests.DeleteDeviceUserRequest;
import com.taldalio.mikucare.viewmodels.data.DeleteDeviceRequestPair;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.net.InetAddress;

import timber.log.Timber;

public class DeviceDetailViewModel extends MikuViewModel {
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final BehaviorSubject<Device> deviceSubject = BehaviorSubject.create();
    /**
     * Fed from deviceSubject. Each new id triggers a device details request.
     */
    private final BehaviorSubject<String> deviceId = BehaviorSubject.create();
    private final BehaviorSubject<String> subjectName = BehaviorSubject.create();
    private final PublishSubject<Boolean> promptRemoveDevice = PublishSubject.create();
    private final PublishSubject<Boolean> showPrompt = PublishSubject.create();
    private final PublishSubject<Boolean> removeDevice = PublishSubject.create();
    private final PublishSubject<Boolean> deviceRemoved = PublishSubject.create();
    private final BehaviorSubject<String> deviceHost = BehaviorSubject.create();
    private final BehaviorSubject<DeviceDetails> deviceDetails = BehaviorSubject.create();
    /**
     * Starts false and becomes true once connect supplies a host. Nothing in this class sets it
     * back to false.
     */
    private final BehaviorSubject<Boolean> isConnected = BehaviorSubject.createDefault(false);
    private final PublishSubject<Boolean> clickProfileSubject = PublishSubject.create();
    private final PublishSubject<Device> startAddYourBabyActivitySubject = PublishSubject.create();
    private final PublishSubject<Boolean> clickDeviceAccessSubject = PublishSubject.create();
    private final PublishSubject<Device> startDeviceAccessActivitySubject = PublishSubject.create();

    private final BehaviorSubject<String> hostnameSubject = BehaviorSubject.create();
    private final BehaviorSubject<Integer> deviceVersionSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> showDevicePositioningSubject = BehaviorSubject.create();

    public void onResume() {
        onResumeSubject.onNext(true);
    }

    public void promptRemoveDevice() {
        promptRemoveDevice.onNext(true);
    }

    public void removeDevice() {
        removeDevice.onNext(true);
    }

    /**
     * Only the resolved host address is kept, and its arrival marks the view model as connected.
     */
    public void connect(NsdServiceInfo serviceInfo) {
        InetAddress address = serviceInfo.getHost();
        deviceHost.onNext(address.getHostAddress());
    }

    public void clickProfile() {
        clickProfileSubject.onNext(true);
    }

    public void updateDevice(Device device) {
        deviceSubject.onNext(device);
    }

    public void clickDeviceAccess() {
        clickDeviceAccessSubject.onNext(true);
    }

    public Observable<String> deviceId() {
        return deviceId;
    }

    public Observable<String> hostname() {
        return hostnameSubject;
    }

    public Observable<Integer> deviceVersion() {
        return deviceVersionSubject;
    }

    public Observable<String> subjectName() {
        return subjectName;
    }

    public Observable<Boolean> showPrompt() {
        return showPrompt;
    }

    public Observable<Boolean> deviceRemoved() {
        return deviceRemoved;
    }

    public Observable<DeviceDetails> deviceDetails() {
        return deviceDetails;
    }

    public Observable<Boolean> isConnected() {
        return isConnected;
    }

    public Observable<Device> startAddYourBabyActivity() {
        return startAddYourBabyActivitySubject;
    }

    public Observable<Device> startDeviceAccessActivity() {
        return startDeviceAccessActivitySubject;
    }

    public Observable<Boolean> showDevicePositining() {
        return showDevicePositioningSubject;
    }

    public DeviceDetailViewModel(MikuApplication application, Device device) {
        super(application);

        // The device must not be null here, because its positioning flag is read next. Seeding
        // before the derived subscriptions lets each one receive this device through
        // BehaviorSubject replay.
        deviceSubject.onNext(device);
        // This flag from the local device holds until a capabilities response replaces it on
        // resume.
        showDevicePositioningSubject.onNext(device.realmGet$devicePositioning());

        deviceSubject.map(Device::realmGet$deviceId)
                .subscribe(deviceId);

        deviceSubject.map(Device::realmGet$hostname)
                .subscribe(hostnameSubject);

        deviceSubject.map(Device::realmGet$deviceVersion)
                .subscribe(deviceVersionSubject);

        // A null subject name is shown as Unknown.
        deviceSubject.map(
                device1 -> device1.realmGet$subjectName() != null ?
                        device1.realmGet$subjectName() :
                        "Unknown")
                .subscribe(subjectName);

        // Emits isPrimaryUser of the latest device. For example, a primary user's device gives
        // true.
        promptRemoveDevice.withLatestFrom(
                deviceSubject,
                (b, d) -> d
        ).map(Device::isPrimaryUser).subscribe(showPrompt);

        // Shared sink for both removal paths. Each path sends it only successful results.
        PublishSubject<Boolean> deviceDeleted = PublishSubject.create();
        // Primary-user path: the delete call returns a confirmation code, which is wrapped in a
        // DeleteDeviceRequest with a null second argument and confirmed against the latest device
        // id. The chain emits only when the confirmation reports success.
        removeDevice.withLatestFrom(deviceSubject, (b, d) -> d)
                .filter(Device::isPrimaryUser)
                .map(Device::realmGet$deviceId)
                .flatMapSingle(id ->
                                client.deleteDevice(id)
                                        .onErrorResumeNext(new ErrorHandlerFunction<>())
                )
                .map(deleteDeviceResponse -> deleteDeviceResponse.confirmationCode)
                .map(code -> new DeleteDeviceRequest(code, null))
                .withLatestFrom(deviceSubject, (deleteDeviceRequest, device1) ->
                        new DeleteDeviceRequestPair(deleteDeviceRequest, device1.realmGet$deviceId())
                )
                .flatMapSingle(pair ->
                        client.confirmDeleteDevice(pair.deviceId, pair.request)
                                .onErrorResumeNext(new ErrorHandlerFunction<>())
                )
                .observeOn(AndroidSchedulers.mainThread())
                .map(successResponse -> successResponse.success)
                .filter(b -> b).subscribe(deviceDeleted);

        // Non-primary path: removes only the current user from the device, sending the current
        // user id in the request body.
        removeDevice.withLatestFrom(deviceSubject, (b, d) -> d)
                .filter(device1 -> !device1.isPrimaryUser())
                .map(Device::realmGet$deviceId)
                .flatMapSingle(deviceId -> {
                    DeleteDeviceUserRequest deleteDeviceUserRequest = new DeleteDeviceUserRequest();
                    deleteDeviceUserRequest.userId = repository.getCurrentUserId();

                    return client.deleteDeviceUser(deviceId, deleteDeviceUserRequest)
                            .onErrorResumeNext(new ErrorHandlerFunction<>());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(successResponse -> successResponse.success)
                .filter(bool -> bool)
                .subscribe(deviceDeleted);

        // On success it removes the device locally, clears the current device id, closes the event
        // socket and tears down the peer connection, all before deviceRemoved fires.
        addDisposable(deviceDeleted.filter(b -> b)
                .withLatestFrom(deviceSubject, (d, dev) -> dev.realmGet$deviceId())
                .subscribe(id -> {
                    repository.removeDevice(id);
                    repository.setCurrentDeviceId(null);
                    application.peerConnectionService().closeDeviceEventSocket();
                    application.peerConnectionClient().tearDown();
                    deviceRemoved.onNext(true);
                }));

        // Responses without a device are filtered out, so deviceDetails keeps its previous value.
        deviceId.flatMapSingle(id ->
                client.device(id)
                        .onErrorResumeNext(new ErrorHandlerFunction<>())
        ).observeOn(AndroidSchedulers.mainThread())
                .filter(deviceResponse -> deviceResponse.device != null)
                .map(deviceResponse -> deviceResponse.device)
                .subscribe(deviceDetails);

        // Any host string maps to true.
        deviceHost.map(s -> true).subscribe(isConnected);

        // Profile and device-access clicks forward the latest device as the payload for starting
        // the next screen.
        clickProfileSubject.withLatestFrom(deviceSubject, (b, d) -> d)
                .subscribe(startAddYourBabyActivitySubject);

        clickDeviceAccessSubject.withLatestFrom(deviceSubject, (b, d) -> d)
                .subscribe(startDeviceAccessActivitySubject);

        // Uses the device passed to the constructor, not one set by updateDevice. The id is paired
        // with the result so the capabilities are stored under the device that was queried.
        addDisposable(onResumeSubject
                .filter(b -> device != null)
                .map(b -> device.realmGet$deviceId())
                .flatMapSingle(deviceId -> {
                    return client.getDeviceCapabilities(deviceId)
                            .onErrorResumeNext(new ErrorHandlerFunction<>())
                            .map(caps -> new Pair<>(deviceId, caps));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devCaps -> {
                    String id = devCaps.first;
                    DeviceCapabilities deviceCapabilities = devCaps.second;

                    Timber.tag("~cap").d("deviceCapabilities: %s", deviceCapabilities);

                    repository.setDeviceCapabilities(id, deviceCapabilities);
                    // A capabilities response overrides the positioning flag first taken from the
                    // device.
                    showDevicePositioningSubject.onNext(deviceCapabilities.devicePositioning);
                }));
    }
}
