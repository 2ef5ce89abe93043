/*
 * Backs the Wi-Fi networks screen for the selected device. It combines the repository's device
 * list and current device id, fetches that device's details from the client, and takes saved
 * networks and API availability from the application's peer connection client. UI calls push into
 * PublishSubjects, and the screen observes BehaviorSubjects, which replay their latest value to
 * new subscribers. Device details and the saved-network list are merged to derive the filtered
 * list, the current network and the delete prompts. Confirming a removal sends the delete to the
 * peer client and republishes the list without that id.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceConnectivity;
import com.taldalio.mikucare.models.DeviceDetails;
import com.taldalio.mikucare.models.WifiNetworkScan;
import com.taldalio.mikucare.ui.adapters.SavedNetworksAdapter;
import com.taldalio.mikucare.viewmodels.data.CurrentDevice;
import com.taldalio.mikucare.viewmodels.data.WifiNetworkScanConnectivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * As the adapter's delegate, delete taps on a row arrive in clickDeleteNetwork and join the same
 * prompt stream as deleteCurrentNetwork.
 */
public class WifiNetworksViewModel extends MikuViewModel implements SavedNetworksAdapter.Delegate {
    /**
     * The index is a position in the repository's device list as of its latest emission, so it
     * must be within that list's bounds when devices.get runs.
     */
    private final PublishSubject<Integer> selectDeviceSubject = PublishSubject.create();
    public void selectDevice(int index) {
        selectDeviceSubject.onNext(index);
    }
    private final BehaviorSubject<List<String>> deviceNamesSubject = BehaviorSubject.create();
    private final BehaviorSubject<Integer> deviceIndexChangedSubject = BehaviorSubject.create();

    /**
     * Starts as an empty list so the combineLatest streams below can emit as soon as device
     * details arrive, before the peer client has reported any saved networks.
     */
    private final BehaviorSubject<List<WifiNetworkScan>> networksSubject = BehaviorSubject.createDefault(new ArrayList<>());
    public Observable<List<String>> deviceNames() { return deviceNamesSubject; }
    public Observable<Integer> deviceIndexChanged() { return deviceIndexChangedSubject; }
    /**
     * Exposes the filtered list, not the raw networksSubject.
     */
    public Observable<List<WifiNetworkScan>> networks() { return filteredNetworksSubject; }

    private final PublishSubject<Boolean> clickChangeSubject = PublishSubject.create();
    public void clickChange() {
        clickChangeSubject.onNext(true);
    }
    private final PublishSubject<Device> startScanWifiNetworksActivitySubject = PublishSubject.create();
    public Observable<Device> startScanWifiNetworksActivity() { return startScanWifiNetworksActivitySubject; }

    private final BehaviorSubject<DeviceDetails> deviceDetailsSubject = BehaviorSubject.create();

    /**
     * Has no default, so its first value needs both a device details response and a networks list.
     */
    private final BehaviorSubject<List<WifiNetworkScan>> filteredNetworksSubject = BehaviorSubject.create();

    private final BehaviorSubject<DeviceConnectivity> connectivitySubject = BehaviorSubject.create();

    private final PublishSubject<Boolean> deleteConnectedNetworkSubject = PublishSubject.create();
    public void deleteCurrentNetwork() {
        deleteConnectedNetworkSubject.onNext(true);
    }

    private final PublishSubject<WifiNetworkScan> deleteNetworkSubject = PublishSubject.create();
    public Observable<WifiNetworkScan> promptDeleteNetwork() { return deleteNetworkSubject; }

    private final BehaviorSubject<WifiNetworkScanConnectivity> currentNetworkSubject = BehaviorSubject.create();
    public Observable<WifiNetworkScanConnectivity> currentNetwork() { return currentNetworkSubject; }

    private final PublishSubject<WifiNetworkScan> confirmRemoveNetworkSubject = PublishSubject.create();
    public void confirmRemoveNetwork(WifiNetworkScan network) {
        confirmRemoveNetworkSubject.onNext(network);
    }

    /**
     * Stays false until the peer client's apiAvailable stream emits.
     */
    private final BehaviorSubject<Boolean> enableControlsSubject = BehaviorSubject.createDefault(false);
    public Observable<Boolean> enableControls() { return enableControlsSubject; }

    private final BehaviorSubject<Boolean> noAccessSubject = BehaviorSubject.createDefault(false);
    public Observable<Boolean> noAccess() { return noAccessSubject; }

    public WifiNetworksViewModel(MikuApplication application) {
        super(application);

        // currently selected device
        Observable<Device> selectedDevice =
                Observable.combineLatest(repository.devices(), repository.currentDeviceId(),
                        CurrentDevice::new)
                        .map(cd -> cd.device)
                        .onErrorResumeNext(t -> { return Observable.never(); });

        // Turns the chosen list position into a device id and makes it current in the repository;
        // that change then drives deviceIndexChanged, the details fetch and the saved-networks
        // request. Taps made before the device list has emitted are dropped by withLatestFrom.
        addDisposable(selectDeviceSubject.withLatestFrom(repository.devices(), (i, devices) -> devices.get(i))
                .subscribe(d -> repository.setCurrentDeviceId(d.realmGet$deviceId())));

        // device names, "Unknown" when unnamed
        repository.devices().flatMap(devices ->
                Observable.fromIterable(devices)
                        .map(device -> device.realmGet$subjectName() != null ? device.realmGet$subjectName() : "Unknown")
                        .toList().toObservable()
        ).distinctUntilChanged().subscribe(deviceNamesSubject);

        // Finds the position of the current id in the list, e.g. devices [A, B, C] with current id
        // B gives 1; an id that is not in the list gives -1, which the filter drops, and repeats
        // of the same index are not re-emitted.
        Observable.combineLatest(repository.currentDeviceId(), repository.devices(), (s, devices) -> {
            int i = 0;
            for (Device device: devices) {
                if (device.realmGet$deviceId().equals(s)) {
                    return i;
                }
                i++;
            }
            return -1;
        }).filter(i -> i > -1).distinctUntilChanged().subscribe(deviceIndexChangedSubject);

        // Each new current id triggers a details request; ErrorHandlerFunction handles failures,
        // and responses whose device is null are dropped before reaching deviceDetailsSubject.
        repository.currentDeviceId().flatMapSingle(id ->
                client.device(id).onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(r -> r.device != null)
                .map(r -> r.device)
                .subscribe(deviceDetailsSubject);

        // Each current-device emission asks the peer client to re-send its saved networks; the
        // answer comes back through savedNetworks(), which is subscribed in observePeerConnection.
        addDisposable(repository.currentDevice().subscribe(current -> {
            if (application.peerConnectionClient() != null) {
                application.peerConnectionClient().getSavedNetworks();
            }
        }));

        // Emits the device from selectedDevice. If the current id matches no device,
        // CurrentDevice.device is null, which RxJava 2 rejects in map; the stream then switches to
        // never, and after that taps produce nothing.
        clickChangeSubject.withLatestFrom(selectedDevice, (b, d) -> d).subscribe(startScanWifiNetworksActivitySubject);

        // saved networks without the connected one, the soft AP and unnamed ones
        Observable.combineLatest(deviceDetailsSubject, networksSubject, (deviceDetails, networks) -> {
            // Example: connected to "Home" with saved networks ["Home", "Office", null] gives
            // ["Office"].
            List<WifiNetworkScan> results = new ArrayList<>();
            for (WifiNetworkScan network: networks) {
                boolean add = true;
                // Each part is null-guarded, so a network is kept when the device reports no
                // connectivity.
                if (network.ssid != null && deviceDetails.state != null && deviceDetails.state.connectivity != null && network.ssid.equals(deviceDetails.state.connectivity.ssid)) {
                    add = false;
                }
                // Exact, case-sensitive match against the literal.
                if (network.ssid == null || network.ssid.equals("QSoftAP")) {
                    add = false;
                }
                if (add) {
                    results.add(network);
                }
            }
            return results;
        }).subscribe(filteredNetworksSubject);

        deviceDetailsSubject.filter(d -> d.state != null && d.state.connectivity != null).map(d -> d.state.connectivity).subscribe(connectivitySubject);

        // connectivity is filled whenever the details carry it. network stays null when no saved
        // entry has that SSID, and both stay null when there is no connectivity. The first SSID
        // match wins.
        Observable.combineLatest(deviceDetailsSubject, networksSubject, (deviceDetails, networks) -> {
            WifiNetworkScanConnectivity current = new WifiNetworkScanConnectivity();
            if (deviceDetails.state != null && deviceDetails.state.connectivity != null) {
                current.connectivity = deviceDetails.state.connectivity;
                for (WifiNetworkScan network: networks) {
                    if (network.ssid != null && network.ssid.equals(deviceDetails.state.connectivity.ssid)) {
                        current.network = network;
                        break;
                    }
                }
            }
            return current;
        }).subscribe(currentNetworkSubject);

        // Only true values pass. Because the constructor's observePeerConnection call does nothing
        // while the peer client is null, this hooks up the peer streams and requests saved
        // networks once the service is up.
        addDisposable(repository.serviceConnected().filter(c -> c)
                .subscribe(c -> {
                    Timber.d("service connected");
            observePeerConnection();
            if (application.peerConnectionClient() != null) {
                application.peerConnectionClient().getSavedNetworks();
            }
        }));

        // Finds the saved entry whose SSID equals the connected SSID and prompts only if one
        // exists; nothing happens until both details and networks have emitted.
        addDisposable(deleteConnectedNetworkSubject.withLatestFrom(deviceDetailsSubject, networksSubject, (b, deviceDetails, networks) -> {
                    WifiNetworkScan match = null;
                    for (WifiNetworkScan network : networks) {
                        if (network.ssid != null && deviceDetails.state != null && deviceDetails.state.connectivity != null && network.ssid.equals(deviceDetails.state.connectivity.ssid)) {
                            match = network;
                            break;
                        }
                    }
                    return new Pair<>(deviceDetails, match);
                }).subscribe(result -> {
                    WifiNetworkScan match = result.second;
                    if (match != null) {
                        deleteNetworkSubject.onNext(match);
                    }
                })
        );

        // Sends the delete for network.id, then republishes the list without every entry with an
        // equal id, so the row disappears locally; a later savedNetworks emission replaces this
        // list. network.id must be non-null.
        confirmRemoveNetworkSubject.withLatestFrom(deviceDetailsSubject, networksSubject, (network, deviceDetails, networks) -> {
            application.peerConnectionClient().deleteNetwork(network.id);
            List<WifiNetworkScan> copy = new ArrayList<>();
            for (WifiNetworkScan existing : networks) {
                if (!network.id.equals(existing.id)) {
                    copy.add(existing);
                }
            }
            return copy;
        }).subscribe(networksSubject);

        // An access value of "live" or "none" sets noAccess to true; any other value, or none at
        // all, sets it to false.
        addDisposable(repository.currentDeviceWrapper().observeOn(AndroidSchedulers.mainThread())
                .filter(dw -> dw.device != null)
                .map(dw -> dw.device)
                .subscribe(device -> {
                    if (device.realmGet$deviceAccess() != null) {
                        if(device.realmGet$deviceAccess().equals("live")) {
                                noAccessSubject.onNext(true);
                        } else if (device.realmGet$deviceAccess().equals("none"))
                        {
                            noAccessSubject.onNext(true);
                        } else {
                            noAccessSubject.onNext(false);
                        }
                    } else {
                        noAccessSubject.onNext(false);
                    }
                }));

        observePeerConnection();
    }

    /**
     * Feeds the peer client's saved networks and API availability into the subjects on the main
     * thread, skipping consecutive equal values. If the peer client is null, nothing is
     * subscribed, and the serviceConnected handler calls this again later.
     */
    private void observePeerConnection() {
        Timber.d("observe peer connection");
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().savedNetworks()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe(networksSubject);
            application.peerConnectionClient().apiAvailable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe(enableControlsSubject);
        }
    }

    /**
     * Goes straight to the delete prompt without the SSID lookup that deleteCurrentNetwork does.
     */
    @Override
    public void clickDeleteNetwork(WifiNetworkScan network) {
        deleteNetworkSubject.onNext(network);
    }
}
