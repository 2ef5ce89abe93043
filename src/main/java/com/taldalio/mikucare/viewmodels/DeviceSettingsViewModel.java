/*
 * Shows the user's devices from the repository and handles removing one. A remove click from the
 * adapter only asks the view to prompt. The view then calls confirmRemoveDevice(), which takes one
 * of two paths: primary users delete the device itself in two server calls, and other users delete
 * only their own user link. Either path feeds a shared success stream that removes the device
 * locally and reports it.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.services.requests.DeleteDeviceRequest;
import com.taldalio.mikucare.services.requests.DeleteDeviceUserRequest;
import com.taldalio.mikucare.ui.adapters.DeviceSettingsAdapter;
import com.taldalio.mikucare.viewmodels.data.DeleteDeviceRequestPair;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class DeviceSettingsViewModel extends MikuViewModel implements DeviceSettingsAdapter.Delegate {
    private final BehaviorSubject<List<Device>> devices = BehaviorSubject.create();
    private final PublishSubject<Device> promptRemoveDevice = PublishSubject.create();
    private final PublishSubject<Device> confirmRemoveDevice = PublishSubject.create();
    private final PublishSubject<Device> removedDevice = PublishSubject.create();
    private final PublishSubject<Device> startDeviceDetailsActivity = PublishSubject.create();

    public Observable<List<Device>> devices() { return devices; }

    public Observable<Device> promptRemoveDevice() { return promptRemoveDevice;}
    public Observable<Device> startDeviceDetailsActivity() { return startDeviceDetailsActivity; }

    public void confirmRemoveDevice(Device device) { confirmRemoveDevice.onNext(device); }

    public DeviceSettingsViewModel(MikuApplication application) {
        super(application);
        repository.devices().subscribe(devices);
        // Local subject that merges the successes from both removal paths into one stream.
        final PublishSubject<Boolean> removeDeviceSuccess = PublishSubject.create();

        // Primary path: deleteDevice returns a confirmation code, which is packed with the device
        // id into a DeleteDeviceRequestPair and sent to confirmDeleteDevice. A false success at
        // the end produces no emission.
        confirmRemoveDevice
                .filter(Device::isPrimaryUser)
                .map(Device::realmGet$deviceId)
                .flatMapSingle(deviceId -> client.deleteDevice(deviceId).onErrorResumeNext(new ErrorHandlerFunction<>())
                        .map(response -> new DeleteDeviceRequestPair(new DeleteDeviceRequest(response.confirmationCode, null), deviceId)))
                .flatMapSingle(pair -> client.confirmDeleteDevice(pair.deviceId, pair.request).onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> response.success)
                .filter(success -> success)
                .subscribe(removeDeviceSuccess);

        confirmRemoveDevice
                .filter(device -> ! device.isPrimaryUser())
                .map(Device::realmGet$deviceId)
                .flatMapSingle(id -> {
                    // The request names the current user, so only that user's link to the device
                    // is deleted.
                    final DeleteDeviceUserRequest req = new DeleteDeviceUserRequest();
                    req.userId = repository.getCurrentUserId();
                    return client.deleteDeviceUser(id, req)
                            .onErrorResumeNext(new ErrorHandlerFunction<>());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> response.success)
                .filter(success -> success)
                .subscribe(removeDeviceSuccess);


        // Each success is paired through withLatestFrom with the most recently confirmed device.
        // That device is then removed from the repository and published to removedDevice.
        addDisposable(
                removeDeviceSuccess
                        .filter(success -> success)
                        .withLatestFrom(confirmRemoveDevice, (success, device) -> device)
                        .subscribe(device -> {
                            repository.removeDevice(device.realmGet$deviceId());
                            removedDevice.onNext(device);
                        })
        );
    }

    @Override
    public void clickDevice(Device device) {
        startDeviceDetailsActivity.onNext(device);
    }

    /**
     * Nothing is deleted here; removal only starts once the view calls confirmRemoveDevice() after
     * the prompt.
     */
    @Override
    public void clickRemoveDevice(Device device) {
        promptRemoveDevice.onNext(device);
    }
}
