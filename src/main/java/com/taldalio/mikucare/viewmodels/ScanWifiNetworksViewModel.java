/*
 * Drives a Wi-Fi scan screen: it asks the peer connection client for saved networks and for scans,
 * then splits scan results into networks whose SSID matches a saved one and the rest. Scans are
 * requested by scan() and by every current-device emission. The peer client's two result streams
 * are relayed into BehaviorSubjects, and combineLatest over them rebuilds both lists and clears
 * the scanning flag. observePeerConnection sets up those relays and runs again each time the
 * repository reports the service connected.
 */
package com.taldalio.mikucare.viewmodels;

import android.text.TextUtils;
import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.WifiNetworkScan;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ScanWifiNetworksViewModel extends MikuViewModel {

    private final PublishSubject<Boolean> scanSubject = PublishSubject.create();

    /**
     * Set true whenever a scan is requested and false only when the combined lists are rebuilt, so
     * it stays true if results never arrive.
     */
    private final BehaviorSubject<Boolean> isScanningSubject = BehaviorSubject.createDefault(false);

    /**
     * Latest raw lists relayed from the peer client; combineLatest below produces nothing until
     * both have a value.
     */
    private final BehaviorSubject<List<WifiNetworkScan>> savedNetworksSubject = BehaviorSubject.create();
    private final BehaviorSubject<List<WifiNetworkScan>> scannedNetworksSubject = BehaviorSubject.create();

    private final BehaviorSubject<List<WifiNetworkScan>> preferredNetworksSubject = BehaviorSubject.create();
    private final BehaviorSubject<List<WifiNetworkScan>> otherNetworksSubject = BehaviorSubject.create();

    /**
     * Holds only the current relay subscriptions. observePeerConnection clears and refills it, and
     * it is itself registered with addDisposable so it is disposed with the view model.
     */
    private final CompositeDisposable peerDisposables = new CompositeDisposable();

    public ScanWifiNetworksViewModel(MikuApplication application) {
        super(application);

        /*
         * ACTIONS
         */

        addDisposable(scanSubject.subscribe(r -> {
            isScanningSubject.onNext(true);
            application.peerConnectionClient().scanNetworks();
        }));

        /*
         * INITIALIZATION
         */

        addDisposable(repository.currentDevice().subscribe(device ->
                application.peerConnectionClient().getSavedNetworks()
        ));

        // Every current-device emission triggers both the saved-network request above and a new
        // scan.
        addDisposable(repository.currentDevice().subscribe(d -> {
            isScanningSubject.onNext(true);
            application.peerConnectionClient().scanNetworks();
        }));

        /*
         * PEER DATA
         */

        addDisposable(Observable.combineLatest(savedNetworksSubject, scannedNetworksSubject, Pair::new)
                .subscribe(p -> {
                    List<WifiNetworkScan> saved = p.first;
                    List<WifiNetworkScan> scanned = p.second;

                    List<WifiNetworkScan> preferred = new ArrayList<>();
                    List<WifiNetworkScan> other = new ArrayList<>();

                    // Splits the scanned networks, in scan order, by SSID match against the saved
                    // list. TextUtils.equals also treats two null SSIDs as a match. For example,
                    // saved [A] and scanned [A, B] give preferred [A] and other [B].
                    for (WifiNetworkScan scan : scanned) {
                        // a saved network with the same name marks the scanned one as preferred
                        boolean found = false;
                        for (WifiNetworkScan s : saved) {
                            if (TextUtils.equals(s.ssid, scan.ssid)) {
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            preferred.add(scan);
                        } else {
                            other.add(scan);
                        }
                    }

                    // Runs on any change of either list, so a new saved list on its own also
                    // clears the scanning flag.
                    isScanningSubject.onNext(false);
                    preferredNetworksSubject.onNext(preferred);
                    otherNetworksSubject.onNext(other);
                }));

        /*
         * PEER SERVICE
         */

        addDisposable(peerDisposables);

        addDisposable(repository.serviceConnected().filter(v -> v).subscribe(r -> {
            Timber.d("service connected");
            observePeerConnection();
        }));

        // Binds at construction too; if the client is null now, nothing is bound until the service
        // reports connected.
        observePeerConnection();
    }

    public void scan() {
        scanSubject.onNext(true);
    }

    public Observable<Boolean> isScanning() {
        return isScanningSubject;
    }

    public Observable<List<WifiNetworkScan>> preferredNetworks() {
        return preferredNetworksSubject;
    }

    public Observable<List<WifiNetworkScan>> otherNetworks() {
        return otherNetworksSubject;
    }

    private void observePeerConnection() {
        Timber.d("observe peer connection");
        // Clearing first disposes the relays from an earlier binding, so a reconnect does not
        // double every emission.
        peerDisposables.clear();
        if (application.peerConnectionClient() != null) {
            // Results move to the main thread, and a list equal to the previous one is dropped
            // before it reaches the subject.
            peerDisposables.add(application.peerConnectionClient().savedNetworks()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe(savedNetworksSubject::onNext, savedNetworksSubject::onError,
                            savedNetworksSubject::onComplete));

            peerDisposables.add(application.peerConnectionClient().scannedNetworks()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe(scannedNetworksSubject::onNext, scannedNetworksSubject::onError,
                            scannedNetworksSubject::onComplete));
        }
    }
}
