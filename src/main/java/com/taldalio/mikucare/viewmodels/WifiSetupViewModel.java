/*
 * Drives a device's Wi-Fi setup and pairing as one chain of RxJava subjects that the constructor
 * wires together. The UI pushes events in through the public void methods and reads results from
 * the Observable getters. First, a client to the device's access point fetches its firmware
 * version, lists nearby networks and sends the chosen credentials, then polls status until the
 * device joins. Once `networkSaved` turns true, a second client at the device's reported IP
 * requests a pairing token, and the token is saved to the cloud. Behavior subjects with defaults
 * let combined streams fire early, and a credentials value with a null SSID acts as a reset that
 * halts saving and polling. The same wiring also handles an already-paired device, device deletion
 * and logout.
 */
package com.taldalio.mikucare.viewmodels;

import android.net.Network;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.util.Pair;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.NetworkCredentials;
import com.taldalio.mikucare.models.Baby;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.models.WifiNetwork;
import com.taldalio.mikucare.services.MikuDeviceClient;
import com.taldalio.mikucare.services.requests.DeleteDeviceRequest;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.services.responses.MikuVersionResponse;
import com.taldalio.mikucare.services.responses.PairDeviceResponse;
import com.taldalio.mikucare.services.responses.PairingResponse;
import com.taldalio.mikucare.services.responses.StatusResponse;
import com.taldalio.mikucare.services.responses.SuccessResponse;
import com.taldalio.mikucare.services.responses.WifiNetworkResponse;
import com.taldalio.mikucare.ui.adapters.WifiNetworksAdapter;
import com.taldalio.mikucare.viewmodels.data.DeviceReset;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The adapter delegate lets taps in the network list feed `networkSelected` directly. Nothing runs
 * until the constructor has built the subscriptions.
 */
public class WifiSetupViewModel extends MikuViewModel implements WifiNetworksAdapter.Delegate {
    private static final String TAG = "WifiSetupViewModel";
    /**
     * Compared together with a leading double quote, because the SSIDs passed to
     * `changeConnection` are matched as quoted strings.
     */
    private static final String MIKU_DEVICE_NAME = "miku-";

    private final Baby baby = null;

    /**
     * As a BehaviorSubject it replays the last SSID, so chains built later in the constructor
     * still see the current connection.
     */
    private final BehaviorSubject<String> connectionChanged = BehaviorSubject.create();
    private final PublishSubject<Network> bindNetwork = PublishSubject.create();
    private final PublishSubject<Boolean> unbindNetwork = PublishSubject.create();
    private final PublishSubject<String> mikuVersion = PublishSubject.create();
    private final PublishSubject<Boolean> isNewerMiku = PublishSubject.create();
    private final PublishSubject<Boolean> retryListWifiNetworks = PublishSubject.create();
    private final PublishSubject<Boolean> listWifiNetworksError = PublishSubject.create();
    private final PublishSubject<List<WifiNetwork>> wifiNetworks = PublishSubject.create();
    private final PublishSubject<WifiNetwork> networkSelected = PublishSubject.create();
    /**
     * Setting a value whose ssid is null is the reset signal: every consumer filters on `ssid !=
     * null`, so a reset stops both the save chain and status polling, which reads the latest
     * credentials.
     */
    private final BehaviorSubject<NetworkCredentials> networkCredentials = BehaviorSubject.create();
    private final PublishSubject<String> savingWifiSsid = PublishSubject.create();
    /**
     * Turns true when a save starts, so clients built afterwards no longer trigger a version
     * fetch.
     */
    private final BehaviorSubject<Boolean> isSavingWifi = BehaviorSubject.createDefault(false);
    private final PublishSubject<String> wifiError = PublishSubject.create();
    /**
     * The default false passes the 5-second debounce but is filtered out, so status polling starts
     * only on the first true.
     */
    private final BehaviorSubject<Boolean> checkStatusSubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<String> reconnectToMiku = PublishSubject.create();

    /**
     * Filled only after the device confirms the network; the connect-to-network chain cannot fire
     * before that.
     */
    private final BehaviorSubject<NetworkCredentials> verifiedNetworkCredentials = BehaviorSubject.create();
    private final BehaviorSubject<String> mikuName = BehaviorSubject.create();
    private final PublishSubject<String> networkConnected = PublishSubject.create();
    /**
     * Its true value makes an older device go through `disablePolling` and a newer one go straight
     * to `networkSaved`.
     */
    private final BehaviorSubject<Boolean> pollingComplete = BehaviorSubject.createDefault(false);
    /**
     * The default false lets the setup-client chains emit before any save. Once true, they stop
     * building clients or listing networks, and the pairing chains open.
     */
    private final BehaviorSubject<Boolean> networkSaved = BehaviorSubject.createDefault(false);

    private final PublishSubject<List<ScanResult>> receivedScanResults = PublishSubject.create();
    private final PublishSubject<NetworkCredentials> connectToNetwork = PublishSubject.create();
    /**
     * Guards the connect chain so that a fresh scan result list does not repeat a connect that is
     * already under way.
     */
    private final BehaviorSubject<Boolean> isConnectingToNetwork = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> connectedToWifi = BehaviorSubject.createDefault(false);
    private final PublishSubject<Boolean> requestPairingError = PublishSubject.create();
    private final PublishSubject<Boolean> retryPairing = PublishSubject.create();
    private final PublishSubject<String> paired = PublishSubject.create();
    /**
     * Once true it blocks both combined chains that call `savePairing`; the `savePairingError`
     * retry calls it directly and is not blocked.
     */
    private final BehaviorSubject<Boolean> isSavingPairing = BehaviorSubject.createDefault(false);
    private final PublishSubject<String> pairingError = PublishSubject.create();
    private final PublishSubject<String> savePairingError = PublishSubject.create();
    private final PublishSubject<PairDeviceResponse> savedPairing = PublishSubject.create();
    private final PublishSubject<Boolean> saveBabyError = PublishSubject.create();
    private final PublishSubject<Boolean> showNextButton = PublishSubject.create();
    private final PublishSubject<Boolean> clickNext = PublishSubject.create();
    private final PublishSubject<PairDeviceResponse> finishOnboarding = PublishSubject.create();
    private final PublishSubject<Boolean> finishSetupWithSuccess = PublishSubject.create();
    private final PublishSubject<PairDeviceResponse> pairDeviceResponseSubject = PublishSubject.create();
    private final PublishSubject<DeviceReset> deviceAlreadyPairedSubject = PublishSubject.create();
    private final PublishSubject<Boolean> logoutSubject = PublishSubject.create();
    private final PublishSubject<DeviceReset> deleteDeviceSubject = PublishSubject.create();

    private final PublishSubject<Boolean> signedOut = PublishSubject.create();
    private final PublishSubject<Boolean> repairDeviceSubject = PublishSubject.create();

    /**
     * Each of these handlers runs its handle method and returns `Single.never()`, so a failed
     * request neither emits nor propagates an error. The success callback just does not run, and
     * the subject chains feeding the request stay subscribed.
     */
    private final MikuViewModel.ErrorHandlerFunction<MikuVersionResponse> mikuVersionErrorFunction = new MikuViewModel.ErrorHandlerFunction<MikuVersionResponse>() {
        @Override
        public SingleSource<MikuVersionResponse> apply(Throwable exc) {
            WifiSetupViewModel.this.handleMikuVersionError(exc);
            return Single.never();
        }
    };
    private final MikuViewModel.ErrorHandlerFunction<List<WifiNetwork>> listWifiNetworksErrorFunction = new MikuViewModel.ErrorHandlerFunction<List<WifiNetwork>>() {
        @Override
        public SingleSource<List<WifiNetwork>> apply(Throwable exc) {
            WifiSetupViewModel.this.handleListWifiNetworksError(exc);
            return Single.never();
        }
    };
    private final MikuViewModel.ErrorHandlerFunction<WifiNetworkResponse> saveWifiErrorFunction = new MikuViewModel.ErrorHandlerFunction<WifiNetworkResponse>() {
        @Override
        public SingleSource<WifiNetworkResponse> apply(Throwable exc) {
            WifiSetupViewModel.this.handleSaveWifiError(exc);
            return Single.never();
        }
    };
    private final MikuViewModel.ErrorHandlerFunction<PairingResponse> requestPairingErrorFunction = new MikuViewModel.ErrorHandlerFunction<PairingResponse>() {
        @Override
        public SingleSource<PairingResponse> apply(Throwable exc) {
            WifiSetupViewModel.this.handleRequestPairingError(exc);
            return Single.never();
        }
    };
    private final MikuViewModel.ErrorHandlerFunction<PairDeviceResponse> pairingErrorFunction = new MikuViewModel.ErrorHandlerFunction<PairDeviceResponse>() {
        @Override
        public SingleSource<PairDeviceResponse> apply(Throwable exc) {
            WifiSetupViewModel.this.handlePairingError(exc);
            return Single.never();
        }
    };
    private final MikuViewModel.ErrorHandlerFunction<WifiNetworkResponse> checkStatusErrorFunction = new MikuViewModel.ErrorHandlerFunction<WifiNetworkResponse>() {
        @Override
        public SingleSource<WifiNetworkResponse> apply(Throwable exc) {
            WifiSetupViewModel.this.handleCheckStatusError(exc);
            return Single.never();
        }
    };
    /**
     * Reuses the save handler, so a failed `disableAP` call resets the credentials and shows the
     * generic save error.
     */
    private final MikuViewModel.ErrorHandlerFunction<StatusResponse> disablePollingErrorFunction = new MikuViewModel.ErrorHandlerFunction<StatusResponse>() {
        @Override
        public SingleSource<StatusResponse> apply(Throwable exc) {
            WifiSetupViewModel.this.handleSaveWifiError(exc);
            return Single.never();
        }
    };
    private final MikuViewModel.ErrorHandlerFunction<SuccessResponse> logoutErrorFunction = new MikuViewModel.ErrorHandlerFunction<SuccessResponse>() {
        @Override
        public SingleSource<SuccessResponse> apply(Throwable exc) {
            WifiSetupViewModel.this.handleLogoutError(exc);
            return Single.never();
        }
    };

    /**
     * SSIDs that start with the quoted device prefix go to the device-connection stream; any other
     * SSID counts as leaving the device's network.
     */
    public void changeConnection(String ssid) {
        connectionChanged.onNext(ssid);
    }

    /**
     * Clients built after this carry the given `Network`, so their requests can go over it rather
     * than the default route.
     */
    public void bindNetwork(Network network) {
        bindNetwork.onNext(network);
    }

    /**
     * Clients built after this get a null network; the value pushed only triggers the rebuild.
     */
    public void unbindNetwork() {
        unbindNetwork.onNext(true);
    }

    public void retryListWifiNetworks() {
        retryListWifiNetworks.onNext(true);
    }

    // WifiNetworksAdapter.Delegate
    @Override
    public void wifiClicked(WifiNetwork wifi) {
        networkSelected.onNext(wifi);
    }

    /**
     * Starts the save: the SSID goes to `savingWifiSsid`, and the credentials go to the device
     * through the current setup client.
     */
    public void saveNetwork(String ssid, String password) {
        networkCredentials.onNext(new NetworkCredentials(ssid, password));
    }

    public void setScanResults(List<ScanResult> scanResults) {
        receivedScanResults.onNext(scanResults);
    }

    /**
     * Both the pairing chain and the token-saving chain need this to be true before they proceed.
     */
    public void connectToWifi(boolean isConnected) {
        Timber.tag("pairing").d("connected to wifi: %s", isConnected);
        connectedToWifi.onNext(isConnected);
    }

    public void retryPairing() {
        retryPairing.onNext(true);
    }

    public void clickNext() {
        clickNext.onNext(true);
    }

    public void logout() {
        logoutSubject.onNext(true);
    }

    public void deleteDevice(DeviceReset deviceReset) {
        deleteDeviceSubject.onNext(deviceReset);
    }

    public Observable<Boolean> listWifiNetworksError() {
        return listWifiNetworksError;
    }

    public Observable<List<WifiNetwork>> wifiNetworks() {
        return wifiNetworks;
    }

    public Observable<WifiNetwork> networkSelected() {
        return networkSelected;
    }

    public Observable<String> savingWifiSsid() {
        return savingWifiSsid;
    }

    public Observable<String> wifiError() {
        return wifiError;
    }

    public Observable<String> reconnectToMiku() {
        return reconnectToMiku;
    }

    public Observable<String> mikuName() {
        return mikuName;
    }

    public Observable<String> networkConnected() {
        return networkConnected;
    }

    public Observable<NetworkCredentials> connectToNetwork() {
        return connectToNetwork;
    }

    public Observable<String> pairingError() {
        return pairingError;
    }

    public Observable<Boolean> retryingPairing() {
        return retryPairing;
    }

    public Observable<Boolean> saveBabyError() {
        return saveBabyError;
    }

    public Observable<Boolean> showNextButton() {
        return showNextButton;
    }

    public Observable<PairDeviceResponse> finishOnboarding() {
        return finishOnboarding;
    }

    public Observable<Boolean> finishSetupWithSuccess() {
        return finishSetupWithSuccess;
    }

    public Observable<DeviceReset> deviceAlreadyPaired() {
        return deviceAlreadyPairedSubject;
    }

    public Observable<Boolean> signedOut() {
        return signedOut;
    }

    public Observable<Boolean> repairDevice() {
        return repairDeviceSubject;
    }

    /**
     * `onboarding` picks what Next leads to and is the value emitted on `repairDevice` after a
     * delete. Subjects consumed through `withLatestFrom` must have emitted before their trigger
     * fires, or the trigger is dropped.
     */
    public WifiSetupViewModel(MikuApplication app, boolean onboarding) {
        super(app);

        // The setup client's base address; as a BehaviorSubject with a default it lets the client
        // chains fire as soon as a bind or unbind arrives.
        BehaviorSubject<String> mikuUrl = BehaviorSubject.createDefault("https://10.0.0.169:3857");

        // Every emitted current user passes its id to the peer connection client.
        addDisposable(repository.currentUser()
                .map((Function<User, String>) user -> user.realmGet$userId())
                .subscribe(app.peerConnectionClient()::changeUser)
        );

        PublishSubject<String> mikuConnection = PublishSubject.create();
        // Only the device's own SSID is kept here, so `reconnectToMiku` can later emit the last
        // one seen.
        connectionChanged.filter((str) -> str.startsWith("\"" + MIKU_DEVICE_NAME))
                .subscribe(mikuConnection);

        BehaviorSubject<MikuDeviceClient> mikuClient = BehaviorSubject.create();
        // Fires on the first `unbindNetwork`, since the other two sources have defaults. It is
        // dropped once the network is saved, and builds a client with no bound network and 30 as
        // its second argument.
        Observable.combineLatest(mikuUrl, unbindNetwork, networkSaved, (url, unbindNetworkBool, myNetworkSaved) -> new NetworkData(null, myNetworkSaved, (String)url))
                .filter((networkData) -> !networkData.isNetworkSaved)
                .map((networkData) -> new MikuDeviceClient(networkData.url, 30, null))
                .subscribe(mikuClient);
        // Same as the unbind chain but carries the bound `Network`; both chains feed `mikuClient`,
        // and whichever emitted last supplies the current client.
        Observable.combineLatest(mikuUrl, bindNetwork, networkSaved, (url, network, myNetworkSaved) -> new NetworkData((Network)network, myNetworkSaved, (String)url))
                .filter((pair) -> !pair.isNetworkSaved)
                .map((pair) -> new MikuDeviceClient(pair.url, 30, pair.network))
                .subscribe(mikuClient);
        // Each new client fetches the version unless a save is in progress; this ensures rebinding
        // during a save does not restart the flow.
        addDisposable(mikuClient
                .withLatestFrom(isSavingWifi, (client, myIsSavingWifi) -> new ClientStatus(client, myIsSavingWifi))
                .filter((pair) -> !pair.isSavingWifi)
                .map(pair -> pair.client)
                .subscribe(this::getMikuVersion));
        // Decides whether the device firmware is newer than 2.1.27. The result on `isNewerMiku`
        // picks between the two save and pairing paths used later.
        mikuVersion.map(version -> {
            Timber.tag("WifiSetupViewModel").d("miku version = %s", version);
            // "unknown" is treated as newer.
            if (version.equals("unknown")) {
                return true;
            }

            // Example "x_2.1.28-rc+b": splitting on '+' keeps "x_2.1.28-rc", '_' gives
            // "2.1.28-rc", '.' gives 2, 1 and "28-rc", and '-' leaves 28. A string with no '_' or
            // fewer than three dotted parts falls through to false.
            String[] versionSplit = TextUtils.split(version, "\\+");
            if (versionSplit.length > 0) {
                String majorVersion = versionSplit[0];
                String[] majorVersionSplit = TextUtils.split(majorVersion, "\\_");
                Timber.tag("WifiSetupViewModel").d("major parts = %s", majorVersionSplit.length);
                if (majorVersionSplit.length > 1) {
                    String minor = majorVersionSplit[1];
                    String[] minorSplit = TextUtils.split(minor, "\\.");
                    Timber.tag("WifiSetupViewModel").d("minor parts = %s", minorSplit.length);

                    if (minorSplit.length > 2) {
                        String major = minorSplit[0];
                        String minvariant = minorSplit[1];
                        String variant = minorSplit[2];
                        String[] variantSplit = TextUtils.split(variant, "\\-");
                        Timber.tag("WifiSetupViewModel").d("internal parts = %s", variantSplit.length);

                        int majorInt;
                        int minorInt;
                        int variantInt;

                        // Anything after the first '-' in the third part is ignored; without a '-'
                        // the whole part is parsed.
                        if (variantSplit.length > 1) {
                            String internal = variantSplit[0];

                            majorInt = Integer.parseInt(major);
                            minorInt = Integer.parseInt(minvariant);
                            variantInt = Integer.parseInt(internal);
                        } else {
                            majorInt = Integer.parseInt(major);
                            minorInt = Integer.parseInt(minvariant);
                            variantInt = Integer.parseInt(variant);
                        }

                        Timber.tag("WifiSetupViewModel").d("majorVersion=%s minorVersion=%s internalVersion=%s", majorInt, minorInt, variantInt);

                        // Strictly greater than 2.1.27 is newer: 3.0.0, 2.2.0 and 2.1.28 give
                        // true, while 2.1.27, 2.0.99 and 1.9.50 give false.
                        if (majorInt >= 2) {
                            Timber.tag("WifiSetupViewModel").d("major version is greater than or equal to 2");
                            if (majorInt > 2) {
                                Timber.tag("WifiSetupViewModel").d("major version is greater than 2 - we are newer");
                                return true;
                            } else if (minorInt >= 1) {
                                Timber.tag("WifiSetupViewModel").d("minor version is greater than or equal to 1");
                                if (minorInt > 1) {
                                    Timber.tag("WifiSetupViewModel").d("minor version is greater than 1 - we are newer");
                                    return true;
                                } else if (variantInt >= 27) {
                                    Timber.tag("WifiSetupViewModel").d("internal version is greater than or equal to 27");
                                    if (variantInt > 27) {
                                        Timber.tag("WifiSetupViewModel").d("internal version is greater than 27 - we are newer");
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached for every case that is not strictly newer, including an exact 2.1.27.
            return false;
        })
                .map(val -> {
                    Timber.tag("WifiSetupViewModel").d("miku is newer = %s", val);
                    return val;
                })
                .subscribe(isNewerMiku);

        // list wifi networks
        addDisposable(isNewerMiku.withLatestFrom(mikuClient, networkSaved, (myIsNewerMiku, client, networkSavedBool) -> new ClientNetworkVersion(myIsNewerMiku, client, networkSavedBool))
                .filter((pair) -> !pair.isNetworkSaved)
                .map((pair) -> pair.client)
                .subscribe(this::listWifiNetworks));
        // Each version result, handled just above, already lists networks with the latest client
        // while the network is unsaved. A retry also lists them, but the debounce folds retries
        // within 5 seconds into one call with the current client.
        addDisposable(retryListWifiNetworks.debounce(5, TimeUnit.SECONDS)
                .withLatestFrom(mikuClient, (retry, client) -> client)
                .subscribe(this::listWifiNetworks));

        // Reset values carry a null SSID and are skipped here, so the UI only sees real network
        // names.
        networkCredentials
                .filter((credentials) -> credentials.ssid != null)
                .map((credentials) -> credentials.ssid)
                .subscribe(savingWifiSsid);
        // Needs both a client and a current user to have been emitted; credentials that arrive
        // earlier are dropped by `withLatestFrom`.
        addDisposable(networkCredentials
                .filter((credentials) -> credentials.ssid != null)
                .withLatestFrom(mikuClient, repository.currentUser(), (credentials, client, user) -> new CredentialsClientUser(credentials, client, user))
                .subscribe(pair -> saveWifiNetwork(pair.client, pair.credentials, pair.user)));

        // Polling loop: each true waits out the 5-second debounce and then checks status with the
        // latest client and credentials. After a reset the credentials have a null SSID, so the
        // loop ends.
        addDisposable(checkStatusSubject
                .debounce(5, TimeUnit.SECONDS)
                .filter(val -> val)
                .withLatestFrom(mikuClient, networkCredentials, (retry, client, credentials) -> new Pair<>(client, credentials))
                .filter(pair -> pair.second.ssid != null)
                .subscribe(pair -> checkStatus(pair.first, pair.second)));

        BehaviorSubject<String> ipAddress = BehaviorSubject.create();
        // Only non-null addresses from the repository count; the latest one is kept for the
        // pairing URL.
        repository.ipAddress()
                .filter((ip) -> ip.ipAddress != null)
                .map((ip) -> ip.ipAddress)
                .subscribe(ipAddress);

        PublishSubject<String> miku = PublishSubject.create();
        ipAddress
                .map((ip) -> "http://" + ip + ":44400")
                .subscribe(miku);

        // disconnected from MIKU
        Observable<String> otherWifiConnections = connectionChanged
                .filter((str) -> !str.startsWith("\"" + MIKU_DEVICE_NAME));
        // Leaving the device's network before the save finishes emits the last device SSID, so the
        // UI can reconnect. After `networkSaved` turns true this stays silent, and nothing emits
        // until a device SSID has been seen.
        otherWifiConnections
                .withLatestFrom(networkSaved, (str, isNetworkSaved) -> isNetworkSaved)
                .filter((isNetworkSaved) -> !isNetworkSaved)
                .withLatestFrom(mikuConnection, (isNetworkSaved, ssid) -> ssid)
                .subscribe(reconnectToMiku);

        // Holds the client aimed at the device's reported IP, and retries reuse its latest value.
        BehaviorSubject<MikuDeviceClient> pairingClient = BehaviorSubject.create();

        // Older firmware (isNewerMiku false) must be told to disable its access point;
        // `networkSaved` is set only after the device acknowledges.
        addDisposable(pollingComplete
                .filter(complete -> complete)
                .withLatestFrom(isNewerMiku, mikuClient, (complete, newerMiku, client) -> new Pair<>(newerMiku, client))
                .filter(pair -> !pair.first)
                .subscribe(pair -> disablePolling(pair.second)));

        // Newer firmware skips `disableAP` and marks the network saved at once.
        pollingComplete
                .filter(complete -> complete)
                .withLatestFrom(isNewerMiku, (complete, newerMiku) -> newerMiku)
                .filter(newerMiku -> newerMiku)
                .subscribe(networkSaved);

        // connect to network
        addDisposable(Observable.combineLatest(receivedScanResults, isConnectingToNetwork, verifiedNetworkCredentials, networkSaved, isNewerMiku, (results, _isConnectingToNetwork, credentials, _isNetworkSaved, _isNewerMiku) -> new ScanResultsConnecting(results, _isConnectingToNetwork, credentials, _isNetworkSaved, _isNewerMiku))
                .filter(pair -> !pair.isConnecting)
                .filter(pair -> pair.networkCredentials.ssid != null)
                .filter(pair -> pair.isNetworkSaved)
                .subscribe(pair -> {
                    // Reached only when no connect is running, verified credentials exist and the
                    // network is saved. Every combined source, `isNewerMiku` included, must have
                    // emitted once. The first scan result whose SSID matches exactly sets the
                    // guard and publishes the credentials for the UI to join.
                    for (ScanResult result : pair.scanResults) {
                        if (result.SSID != null && result.SSID.equals(pair.networkCredentials.ssid)) {
                            isConnectingToNetwork.onNext(true);
                            connectToNetwork.onNext(pair.networkCredentials);
                            break;
                        }
                    }
                }));

        // pairing process
        Observable<WifiData> wifiData = Observable.combineLatest(otherWifiConnections, networkSaved, miku, connectedToWifi, isNewerMiku, isSavingPairing, (_ssid, _isNetworkSaved, url, _isConnectedToWifi, _isNewerMiku, _isSavingPairing) -> new WifiData(_ssid, _isNetworkSaved, url, _isConnectedToWifi, _isNewerMiku, null, _isSavingPairing))
                .filter((pair) -> pair.isNetworkSaved)
                .filter((pair) -> pair.isConnectedToWifi)
                .filter((pair) -> !pair.isNewerMiku)
                .filter((pair) -> !pair.isSavingPairing);

        // The pairing URL passes only once the network is saved, Wi-Fi is connected, the firmware
        // is older and no pairing save is running. It is paired with the latest unbind to build a
        // client with no network and 10 as its second argument.
        Observable.combineLatest(wifiData.map((pair) -> pair.url), unbindNetwork, (url, unbind) -> new MikuDeviceClient(url, 10, null))
                .subscribe(pairingClient);
        // Bound-network version of the pairing client; both chains feed `pairingClient`.
        Observable.combineLatest(wifiData.map((pair) -> pair.url), bindNetwork, (url, network) -> new MikuDeviceClient(url, 10, network))
                .subscribe(pairingClient);
        // Every new pairing client immediately asks the device for a token.
        addDisposable(pairingClient.subscribe(this::pairDevice));
        // A failed token request retries once with the latest client after 5 quiet seconds, and
        // repeated failures within that window collapse into one retry.
        addDisposable(requestPairingError.debounce(5, TimeUnit.SECONDS)
                .withLatestFrom(pairingClient, (retry, client) -> client)
                .subscribe(this::pairDevice));
        // A user-triggered retry runs at once, with no debounce.
        addDisposable(retryPairing
                .withLatestFrom(pairingClient, (amount, client) -> client)
                .subscribe(this::pairDevice));

        // SAVE TOKEN IN CLOUD
        addDisposable(paired
                .withLatestFrom(isNewerMiku, Pair::new)
                .filter(pair -> !pair.second)
                .map(pair -> pair.first)
                .subscribe(this::savePairing));

        // The chain just above saves tokens only for older firmware. For newer firmware, tokens
        // come from the pairKey in the Wi-Fi success response and are saved here. That happens
        // only after the phone is on another network with Wi-Fi connected and no save is running.
        addDisposable(Observable.combineLatest(paired, otherWifiConnections, networkSaved, connectedToWifi, isNewerMiku, isSavingPairing, (token, ssid, _isNetworkSaved, _isConnectedToWifi, _isNewerMiku, _isSavingPairing) -> {
            Timber.d("paired token=%s ssid=%s networkSaved=%s wifiConnected=%s newer=%s isSaving=%s", token, ssid, _isNetworkSaved, _isConnectedToWifi, _isNewerMiku, _isSavingPairing);
            return new WifiData(ssid, _isNetworkSaved, null, _isConnectedToWifi, _isNewerMiku, token, _isSavingPairing);
        })
                .filter((pair) -> pair.isNetworkSaved)
                .filter((pair) -> pair.isConnectedToWifi)
                .filter((pair) -> pair.isNewerMiku)
                .filter((pair) -> !pair.isSavingPairing)
                .map((pair) -> pair.token)
                .subscribe(this::savePairing));

        // Retries the cloud save with the latest token 5 seconds after the last error. It calls
        // `savePairing` directly, so `isSavingPairing` does not block it.
        addDisposable(savePairingError
                .withLatestFrom(paired, (err, token) -> token)
                .debounce(5, TimeUnit.SECONDS)
                .subscribe(this::savePairing));

        // The Next button appears only after the cloud confirms the pairing.
        savedPairing.map(pair -> true)
                .subscribe(showNextButton);

        if (onboarding) {
            // Emits the latest saved pairing response; a Next click before any successful save is
            // dropped.
            clickNext
                    .withLatestFrom(savedPairing, (next, pair) -> pair)
                    .subscribe(finishOnboarding);
        } else {
            clickNext.subscribe(finishSetupWithSuccess);
        }

        // The device id comes from the locally stored current device, not from the response;
        // without one the reset cannot be offered and a pairing error is shown instead.
        addDisposable(pairDeviceResponseSubject
                .withLatestFrom(repository.currentDeviceWrapper(), (response, wrapper) -> {
                    if (wrapper.device != null) {
                        return new DeviceReset(wrapper.device.realmGet$deviceId(), response.resetAuthorizationCode, response.resetConfirmationCode);
                    } else {
                        return new DeviceReset(null, response.resetAuthorizationCode, response.resetConfirmationCode);
                    }
                }).subscribe(deviceReset -> {
                    if (deviceReset.deviceId != null) {
                        deviceAlreadyPairedSubject.onNext(deviceReset);
                    } else {
                        pairingError.onNext("Unable to reset device.");
                    }
                }));

        // LOGOUT
        addDisposable(logoutSubject.flatMapSingle(logout -> {
            Timber.tag(TAG).d("about to sign out online");
            // On failure the error function signs out locally and returns a never-completing
            // single, so the success block below runs only if the server logout worked.
            return client.logout().onErrorResumeNext(logoutErrorFunction);
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Timber.tag(TAG).d("logged out online successfully");
                    // Local sign-out: the auth session, stored preferences, the peer connection,
                    // then the authenticated flag, which emits `signedOut` through the chain
                    // below. Only this success path logs the analytics event.
                    AWSMobileClient.getInstance().signOut();
                    repository.clearPreferences();
                    app.peerConnectionClient().hardDisconnect();
                    repository.setAuthenticated(false);
                    app.analytics().logout();
                })
        );

        // Every false from the repository becomes a true on `signedOut`, delivered on the main
        // thread.
        repository.isAuthenticated()
                .filter(isAuth -> !isAuth)
                .map(isAuth -> !isAuth)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(signedOut);

        // delete device
        deleteDeviceSubject.flatMapSingle(deviceReset -> client
                .confirmDeleteDevice(deviceReset.deviceId, new DeleteDeviceRequest(deviceReset.resetConfirmationCode, deviceReset.resetAuthorizationCode))
                .onErrorResumeNext(new MikuViewModel.ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> onboarding)
                .subscribe(repairDeviceSubject);
    }

    /**
     * A failed request counts as older firmware through `handleMikuVersionError`, so the listing
     * chain still proceeds.
     */
    private void getMikuVersion(MikuDeviceClient client) {
        addDisposable(client.getMikuVersion()
                .onErrorResumeNext(mikuVersionErrorFunction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A response without a version skips parsing and is treated as older.
                    if (response.mikuVersion != null) {
                        mikuVersion.onNext(response.mikuVersion);
                    } else {
                        isNewerMiku.onNext(false);
                    }
                })
        );
    }

    /**
     * On failure nothing is emitted here; `listWifiNetworksError` fires, and the UI can call
     * `retryListWifiNetworks`.
     */
    private void listWifiNetworks(MikuDeviceClient client) {
        addDisposable(client.listWifiNetworks()
                .onErrorResumeNext(listWifiNetworksErrorFunction)
                .observeOn(AndroidSchedulers.mainThread())
                .map(val -> {
                    Timber.d("found wifi networks: %s", val);
                    return val;
                })
                .subscribe(wifiNetworks::onNext));
    }

    /**
     * Called with the latest client and user. The map carries the SSID and password plus the
     * stored public key for this user under "cert".
     */
    private void saveWifiNetwork(MikuDeviceClient client, NetworkCredentials credentials, final User user) {
        // Set before the request, so clients built during the save are not used for another
        // version fetch.
        isSavingWifi.onNext(true);

        String key = repository.getPublicKey(user.realmGet$userId());
        Map<String, String> map = new HashMap<>();
        map.put("ssid", credentials.ssid);
        map.put("pass", credentials.password);
        map.put("cert", key);

        addDisposable(client.setWifiNetwork(map)
                .onErrorResumeNext(saveWifiErrorFunction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // An acknowledgment starts status polling. A response that already has name
                    // and thingName is treated as done, and anything else resets and shows an
                    // error.
                    if (response != null && response.status != null && response.status.equals("acknowledged")) { // poll status
                        checkStatusSubject.onNext(true);
                    } else if (response != null && response.name != null && response.thingName != null) { // good to go
                        handleWifiNetworkSuccess(response, credentials);
                    } else { // error
                        networkCredentials.onNext(new NetworkCredentials(null, null));
                        wifiError.onNext("Sorry we could not save that network.");
                    }
                })
        );
    }

    /**
     * A failed request schedules another poll through `handleCheckStatusError` rather than giving
     * up.
     */
    private void checkStatus(MikuDeviceClient client, NetworkCredentials credentials) {
        addDisposable(client.checkWifiNetworkStatus()
                .onErrorResumeNext(checkStatusErrorFunction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    String status = response.status;
                    Timber.d("received wifi network response: %s", status);
                    // "successful" finishes and "connecting" polls again after the debounce. Any
                    // other status is a failure: it resets the credentials, and the error text
                    // asks the user to check the password.
                    switch (status) {
                        case "successful":
                            handleWifiNetworkSuccess(response, credentials);
                            break;
                        case "connecting":
                            checkStatusSubject.onNext(true);
                            break;
                        default:
                            networkCredentials.onNext(new NetworkCredentials(null, null));
                            wifiError.onNext("Sorry, we could not save that network. Please make sure you enter a correct password.");
                            break;
                    }
                })
        );
    }

    /**
     * Shared by the direct save response and the polled status response. The response's name and
     * thingName decide between success, error and polling again.
     */
    private void handleWifiNetworkSuccess(WifiNetworkResponse response, NetworkCredentials credentials) {
        String thingName = response.thingName;
        String name = response.name;
        String ipAddress = response.ipLocal;
        String fingerprint = response.fingerprint;
        String nonce = response.nonce;
        String error = response.error;
        String pairKey = response.pairKey;
        String cert = response.rendCert;

        // Success publishes the verified credentials, the device name and the joined SSID, then
        // stores the device built from the response fields.
        if (name != null && thingName != null) {
            verifiedNetworkCredentials.onNext(credentials);
            mikuName.onNext(name);
            networkConnected.onNext(credentials.ssid);

            Device device = new Device();
            device.realmSet$deviceId(thingName);
            device.realmSet$hostname(name);
            device.realmSet$ipAddress(ipAddress);
            device.realmSet$fingerprint(fingerprint);
            device.realmSet$nonce(nonce);
            device.realmSet$rendCert(cert);
            repository.addDevice(device);
            // Only some responses carry a pairKey; when it is present it goes straight into the
            // token-saving chains, which for newer firmware avoids a separate pair request.
            if (pairKey != null) {
                // the response already carries the pair key
                paired.onNext(pairKey);
            }
            // Must come after the device is stored: it moves the flow on to `disablePolling` or
            // straight to `networkSaved`.
            pollingComplete.onNext(true);
        } else if (error != null) { // error
            // An explicit error from the device resets the credentials, which also stops any
            // further polling.
            networkCredentials.onNext(new NetworkCredentials(null, null));
            wifiError.onNext("Sorry, we could not save those network credentials.");
        } else { // keep checking status
            // Neither a name nor an error means the device is still working, so the status is
            // checked again after 5 seconds.
            checkStatusSubject.onNext(true);
        }
    }

    /**
     * Only for older firmware, after a successful save; "acknowledged" marks the network saved,
     * which opens the pairing chains.
     */
    private void disablePolling(MikuDeviceClient client) {
        Timber.tag("pairing").d("disable polling");
        addDisposable(client.disableAP()
                .onErrorResumeNext(disablePollingErrorFunction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.status.equals("acknowledged")) {
                        networkSaved.onNext(true);
                    } else {
                        networkCredentials.onNext(new NetworkCredentials(null, null));
                        wifiError.onNext("Sorry, we could not initialize the Miku.");
                    }
                })
        );
    }

    /**
     * A response without a token counts like a failed request: both go through
     * `requestPairingError` and retry after the debounce.
     */
    private void pairDevice(MikuDeviceClient pairingClient) {
        addDisposable(pairingClient.pair()
                .onErrorResumeNext(requestPairingErrorFunction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    String token = response.token;

                    if (token != null) {
                        paired.onNext(token);
                    } else { // error
                        requestPairingError.onNext(true);
                    }
                })
        );
    }

    /**
     * Marks pairing as saving first, so the combined chains stop calling here again.
     */
    private void savePairing(String token) {
        isSavingPairing.onNext(true);

        DeviceRequest request = new DeviceRequest(token, null);
        addDisposable(client.pairDevice(request)
                .onErrorResumeNext(pairingErrorFunction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.success) {
                        Timber.d("pair device response success");
                        // Records the device id and ownership from the cloud before the Next
                        // button is shown.
                        repository.setDeviceOwner(response.deviceId, response.isOwner);
                        savedPairing.onNext(response);
                    } else {
                        Timber.d("could not pair device");
                        String errorCode = response.errorCode;
                        String authorizationCode = response.resetAuthorizationCode;
                        String confirmationCode = response.resetConfirmationCode;
                        // Only "deviceAlreadyPaired" with both reset codes leads to the reset
                        // prompt; every other failure goes to the 5-second retry.
                        if (errorCode != null && errorCode.equals("deviceAlreadyPaired") && authorizationCode != null && confirmationCode != null) {
                            pairDeviceResponseSubject.onNext(response);
                        } else {
                            Timber.d("save pairing error");
                            savePairingError.onNext("Could not save device token to cloud.");
                        }
                    }
                }));
    }

    /**
     * Unknown firmware is treated as older, so the device still goes through `disablePolling`.
     */
    private void handleMikuVersionError(Throwable e) {
        Timber.e("handle miku version error: %s", e.getLocalizedMessage());
        isNewerMiku.onNext(false);
    }

    private void handleListWifiNetworksError(Throwable e) {
        Timber.e("handle list wifi network error: %s", e.getLocalizedMessage());
        listWifiNetworksError.onNext(true);
    }

    /**
     * Resets the credentials, stopping save and polling, and shows the generic error.
     */
    private void handleSaveWifiError(Throwable e) {
        Timber.e("handle save wifi error: %s", e.getLocalizedMessage());
        networkCredentials.onNext(new NetworkCredentials(null, null));
        wifiError.onNext("Sorry, we could not save those network credentials.");
    }

    /**
     * No error is surfaced; the next poll runs after the debounce, so failures keep polling going.
     */
    private void handleCheckStatusError(Throwable e) {
        Timber.e("handle check status error: %s", e.getLocalizedMessage());
        checkStatusSubject.onNext(true);
    }

    /**
     * Schedules a debounced retry of the token request with the latest pairing client.
     */
    private void handleRequestPairingError(Throwable e) {
        Timber.e("handle requeist pairing error: %s", e.getLocalizedMessage());
        requestPairingError.onNext(true);
    }

    /**
     * A 403 from the cloud may carry a JSON body in the same shape as a success response. It is
     * parsed so that an already-paired device can still offer the reset.
     */
    private void handlePairingError(Throwable error) {
        if (error instanceof HttpException) {
            Response response = ((HttpException)error).response();
            if (response.code() == 403) {
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    Gson gson = new Gson();
                    TypeAdapter<PairDeviceResponse> adapter = gson.getAdapter(PairDeviceResponse.class);
                    PairDeviceResponse pairDeviceResponse;
                    try {
                        // Reading the body can throw IOException; then the base class's
                        // `errorMessage` text is shown on `pairingError` and no retry is
                        // scheduled.
                        pairDeviceResponse = adapter.fromJson(errorBody.string());
                        String errorCode = pairDeviceResponse.errorCode;
                        String authorizationCode = pairDeviceResponse.resetAuthorizationCode;
                        String confirmationCode = pairDeviceResponse.resetConfirmationCode;
                        if (errorCode != null && errorCode.equals("deviceAlreadyPaired") && authorizationCode != null && confirmationCode != null) {
                            pairDeviceResponseSubject.onNext(pairDeviceResponse);
                        } else {
                            Timber.d("save pairing error");
                            savePairingError.onNext("Could not save device token to cloud.");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        String message = errorMessage(error);
                        pairingError.onNext(message);
                    }
                    // Any 403 with a body stops here, so it never reaches the generic retry below.
                    return;
                }
            }
        }
        // Any other failure, including a 403 without a body, goes to `savePairingError`, which
        // retries the save after 5 seconds.
        savePairingError.onNext("Sorry, we could not pair this device.");
    }

    /**
     * Failing the server logout still signs out locally, in the same order as the success path.
     */
    private void handleLogoutError(Throwable e) {
        Timber.tag(TAG).e("could not sign out online: %s", e.getLocalizedMessage());
        Timber.tag(TAG).d("sign out anyway");
        AWSMobileClient.getInstance().signOut();
        repository.clearPreferences();
        application.peerConnectionClient().hardDisconnect();
        repository.setAuthenticated(false);
    }

    /**
     * Each of these static classes only bundles the values from one combine or `withLatestFrom`
     * call so the next operator can read them by name.
     */
    private static class CredentialsClientUser {
        final NetworkCredentials credentials;
        final MikuDeviceClient client;
        final User user;

        CredentialsClientUser(NetworkCredentials _credentials, MikuDeviceClient _client, User _user) {
            credentials = _credentials;
            client = _client;
            user = _user;
        }
    }

    private static class ScanResultsConnecting {
        final List<ScanResult> scanResults;
        final boolean isConnecting;
        final NetworkCredentials networkCredentials;
        final boolean isNetworkSaved;
        final boolean isNewerMiku;

        ScanResultsConnecting(List<ScanResult> _scanResults, boolean _isConnecting, NetworkCredentials _networkCredentials, boolean _isNetworkSaved, boolean _isNewerMiku) {
            scanResults = _scanResults;
            isConnecting = _isConnecting;
            networkCredentials = _networkCredentials;
            isNetworkSaved = _isNetworkSaved;
            isNewerMiku = _isNewerMiku;
        }
    }

    private static class ClientStatus {
        final MikuDeviceClient client;
        final boolean isSavingWifi;

        ClientStatus(MikuDeviceClient _client, boolean _isSavingWifi) {
            client = _client;
            isSavingWifi = _isSavingWifi;
        }
    }

    private static class NetworkData {
        final Network network;
        final boolean isNetworkSaved;
        final String url;

        NetworkData(Network _network, boolean _isNetworkSaved, String _url) {
            network = _network;
            isNetworkSaved = _isNetworkSaved;
            url = _url;
        }
    }

    private static class ClientNetworkVersion {
        final MikuDeviceClient client;
        final boolean isNetworkSaved;
        final boolean isNewerMiku;

        /**
         * The arguments follow the order of the `withLatestFrom` call, version first, which
         * differs from the field order.
         */
        ClientNetworkVersion(boolean isNewer, MikuDeviceClient c, boolean isNetSaved) {
            client = c;
            isNetworkSaved = isNetSaved;
            isNewerMiku = isNewer;
        }
    }

    private static class WifiData {
        final String ssid;
        final boolean isNetworkSaved;
        final String url;
        final boolean isConnectedToWifi;
        final boolean isNewerMiku;
        final String token;
        final boolean isSavingPairing;

        /**
         * One type serves two chains: the pairing-URL chain sets url and leaves token null, and
         * the token chain does the reverse.
         */
        WifiData(String s, boolean netSaved, String u, boolean connected, boolean newer, String t, boolean pairing) {
            ssid = s;
            isNetworkSaved = netSaved;
            url = u;
            isConnectedToWifi = connected;
            isNewerMiku = newer;
            token = t;
            isSavingPairing = pairing;
        }
    }
}
