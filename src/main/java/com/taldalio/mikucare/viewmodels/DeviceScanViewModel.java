/*
 * Collects Bluetooth devices reported by a scan into a list with at most one entry per name and
 * publishes the list through devices(). Each addDevice() is checked against the latest list, and
 * only a new name adds an entry and triggers an emission. clearDevices() starts a fresh empty
 * list, and adapter clicks are forwarded to clickDevice().
 */
package com.taldalio.mikucare.viewmodels;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.ui.adapters.BluetoothDeviceAdapter;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DeviceScanViewModel extends MikuViewModel implements BluetoothDeviceAdapter.Delegate {
    private final PublishSubject<BluetoothDevice> addDeviceSubject = PublishSubject.create();
    /**
     * Seeded with an empty list so the first added device has a list to merge into through
     * withLatestFrom.
     */
    private final BehaviorSubject<List<BluetoothDevice>> devicesSubject = BehaviorSubject.createDefault(new ArrayList<BluetoothDevice>());
    private final PublishSubject<BluetoothDevice> clickDeviceSubject = PublishSubject.create();

    public void addDevice(BluetoothDevice device) {
        addDeviceSubject.onNext(device);
    }

    public void clearDevices() {
        // A new list is emitted rather than clearing the old one, so the list object that earlier
        // subscribers received is left as it was.
        devicesSubject.onNext(new ArrayList<BluetoothDevice>());
    }

    public Observable<List<BluetoothDevice>> devices() {
        return devicesSubject;
    }

    public Observable<BluetoothDevice> clickDevice() {
        return clickDeviceSubject;
    }

    public DeviceScanViewModel(MikuApplication application) {
        super(application);
        addDeviceSubject
                .withLatestFrom(devicesSubject, (newDevice, oldDevices) -> {
                    boolean found = false;
                    for(BluetoothDevice bluetoothDevice : oldDevices) {
                        Timber.d("comparing %s to %s", bluetoothDevice.getName(), newDevice.getName());
                        // TextUtils.equals treats two null names as equal, so only the first
                        // nameless device is kept.
                        if(  TextUtils.equals(bluetoothDevice.getName(), newDevice.getName())){
                            Timber.d("names match");
                            found = true;
                            break;
                        }
                        Timber.d("names do not match");

                    }
                    if( ! found) {
                        Timber.d("did not find existing, add it");
                        // Adds to the list instance the subject already holds and then re-emits
                        // that same instance. Example: holding [A], adding A again emits nothing,
                        // while adding B emits [A, B].
                        oldDevices.add(newDevice);
                    }
                    return new Pair<>(oldDevices, found);
                })
                .filter(pair -> ! pair.second)
                .map(pair -> pair.first)
                .subscribe(devicesSubject);
    }

    @Override
    public void deviceClicked(BluetoothDevice device) {
        clickDeviceSubject.onNext(device);
    }
}
