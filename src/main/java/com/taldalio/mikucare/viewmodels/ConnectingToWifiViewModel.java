/*
 * Runs the Wi-Fi and pairing step of device setup as reactive streams that the constructor wires
 * together. The UI pushes input through the void methods into subjects and listens to the
 * Observable getters at the bottom. Network credentials and the current user become
 * WifiCredentials with a derived pre-shared key, and a pair request sends its paircode to the
 * cloud. A successful pairing fetches the device record, merges it with the latest IP address,
 * fingerprint and certificate, stores it and emits PairingSuccess. Several steps use
 * withLatestFrom, so an event is silently dropped until onResume, the Wi-Fi credentials and the
 * device values it reads have each emitted at least once.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.Crypto;
import com.taldalio.mikucare.libs.NetworkCredentials;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.WifiCredentials;
import com.taldalio.mikucare.pipe.CertBuilder;
import com.taldalio.mikucare.services.requests.DeleteDeviceRequest;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.services.responses.DeviceResponse;
import com.taldalio.mikucare.services.responses.PairDeviceResponse;
import com.taldalio.mikucare.services.responses.SuccessResponse;
import com.taldalio.mikucare.viewmodels.data.DeviceReset;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

public class ConnectingToWifiViewModel extends MikuViewModel {
    private final PublishSubject<NetworkCredentials> networkCredentialsSubject = PublishSubject.create();
    private final PublishSubject<WifiCredentials> wifiCredentialsSubject = PublishSubject.create();
    private final PublishSubject<Boolean> pairSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> isSavingPairingSubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<PairDeviceResponse> savedPairingSubject = PublishSubject.create();
    private final PublishSubject<PairDeviceResponse> pairDeviceResponseSubject = PublishSubject.create();
    private final PublishSubject<String> savePairingErrorSubject = PublishSubject.create();
    private final PublishSubject<String> pairingErrorSubject = PublishSubject.create();
    private final PublishSubject<DeviceReset> deviceAlreadyPairedSubject = PublishSubject.create();
    private final PublishSubject<PairingSuccess> pairingSuccessSubject = PublishSubject.create();
    /**
     * Starts at 0, and being a BehaviorSubject it replays the latest value, so a new subscriber to
     * progress() gets it at once.
     */
    private final BehaviorSubject<Integer> progressSubject = BehaviorSubject.createDefault(0);
    private final PublishSubject<Boolean> generateCertificateSubject = PublishSubject.create();
    private final PublishSubject<String> sendCertificateSubject = PublishSubject.create();
    private final PublishSubject<String> mikuIpAddressSubject = PublishSubject.create();
    private final PublishSubject<String> mikuFingerprintSubject = PublishSubject.create();
    private final PublishSubject<String> mikuCertificateSubject = PublishSubject.create();
    private final PublishSubject<Boolean> fetchFingerprintSubject = PublishSubject.create();
    private final PublishSubject<Boolean> fetchCertificateSubject = PublishSubject.create();
    private final PublishSubject<Boolean> bluetoothCompleteSubject = PublishSubject.create();
    private final PublishSubject<Boolean> logoutSubject = PublishSubject.create();
    private final PublishSubject<Boolean> signedOutSubject = PublishSubject.create();
    private final PublishSubject<DeviceReset> deleteDeviceSubject = PublishSubject.create();
    private final PublishSubject<Boolean> repairDeviceSubject = PublishSubject.create();

    /**
     * Has no initial value, so pair and retry events are dropped until onResume has been called at
     * least once.
     */
    private final PublishSubject<Boolean> isActiveSubject = PublishSubject.create();
    /**
     * Sends a failed pairDevice call to handlePairingError and swaps it for Single.never, so the
     * subscriber in savePairing receives nothing and the outcome is reported only through the
     * error and reset subjects.
     */
    private final ErrorHandlerFunction<PairDeviceResponse> pairingErrorFunction =
            new ErrorHandlerFunction<PairDeviceResponse>() {
                @Override
                public SingleSource<PairDeviceResponse> apply(Throwable throwable) {
                    handlePairingError(throwable);
                    return Single.never();
                }
            };
    /**
     * Single.never keeps the logout success subscriber from running after an error, so only
     * handleLogoutError's local sign-out happens.
     */
    private final ErrorHandlerFunction<SuccessResponse> logoutErrorFunction = new ErrorHandlerFunction<SuccessResponse>() {
        @Override
        public SingleSource<SuccessResponse> apply(Throwable throwable) {
            handleLogoutError(throwable);
            return Single.never();
        }
    };

    /**
     * Opens the gate that lets pair requests and pairing retries through.
     */
    public void onResume() {
        isActiveSubject.onNext(true);
    }

    /**
     * Closes the gate, so pair requests and pending retries are ignored while the screen is
     * paused.
     */
    public void onPause() {
        isActiveSubject.onNext(false);
    }

    /**
     * Only wraps the values; the key derivation happens in the constructor's combineLatest stream.
     */
    public void saveNetwork(String ssid, String password) {
        Timber.d("save network");
        NetworkCredentials credentials = new NetworkCredentials(ssid, password);
        networkCredentialsSubject.onNext(credentials);
    }

    /**
     * The result depends on the constructor flags: a primary user who is not skipping Wi-Fi
     * triggers a cloud pairing, and anyone else gets an immediate PairingSuccess.
     */
    public void pair() {
        pairSubject.onNext(true);
    }

    public void progress(int progress) {
        progressSubject.onNext(progress);
    }

    public void generateCertificate() {
        generateCertificateSubject.onNext(true);
    }

    public void mikuIpAddress(String mikuIpAddress) {
        mikuIpAddressSubject.onNext(mikuIpAddress);
    }

    public void mikuFingerprint(String mikuFingerprint) {
        mikuFingerprintSubject.onNext(mikuFingerprint);
    }

    public void mikuCertificate(String mikuCertificate) {
        mikuCertificateSubject.onNext(mikuCertificate);
    }

    public void logout() {
        logoutSubject.onNext(true);
    }

    public void deleteDevice(DeviceReset deviceReset) {
        deleteDeviceSubject.onNext(deviceReset);
    }

    public ConnectingToWifiViewModel(final MikuApplication application, boolean isPrimaryUser, final boolean skipWifi, String deviceId) {
        super(application);
        Timber.d("DEVICE ID: %s", deviceId);
        // combineLatest waits until both credentials and a user exist, then recomputes on each new
        // emission from either, so a later user emission re-derives the key for the last network
        // entered.
        addDisposable(Observable.combineLatest(
                networkCredentialsSubject,
                repository.currentUser(),
                (credentials, user) -> {
                    // With skipWifi no key is derived and an empty WifiCredentials is passed on.
                    if (skipWifi) {
                        return new WifiCredentials();
                    }
                    Timber.d("combining creds and user");
                    int keyLength = 32;
                    int iterations = 4096;
                    // Passphrase, SSID as salt and 4096 iterations follow the WPA2
                    // passphrase-to-PSK derivation, so changing any of them yields a key the
                    // network will not accept.
                    String psk = Crypto.pbkdf2(credentials.password, credentials.ssid, iterations, keyLength);
                    // The paircode read later by the pair and retry streams comes from this
                    // object.
                    return new WifiCredentials(credentials.ssid, psk, isPrimaryUser);
                })
                .subscribe(credentials -> {
                    Timber.d("combined creds with public key");
                    wifiCredentialsSubject.onNext(credentials);
                }));

        // Pairs only while active, and only for a primary user not skipping Wi-Fi; a pair event
        // that arrives before any Wi-Fi credentials have been emitted is dropped.
        addDisposable(pairSubject
                .withLatestFrom(isActiveSubject, (o, isActive) -> isActive)
                .filter(active -> active)
                .filter(action -> isPrimaryUser && !skipWifi)
                .withLatestFrom(wifiCredentialsSubject, (o, credentials) -> credentials.paircode)
                .subscribe(this::savePairing));
        // Skips the cloud pairing entirely: a secondary user gets PairingSuccess(deviceId, false)
        // and a primary user with skipWifi gets PairingSuccess(deviceId, true), using the
        // constructor's deviceId.
        pairSubject
                .filter(pair -> !isPrimaryUser || skipWifi)
                .map(pair -> new PairingSuccess(deviceId, isPrimaryUser))
                .subscribe(pairingSuccessSubject);

        // Retry pairing after a failed save while the screen is active
        addDisposable(savePairingErrorSubject
                .withLatestFrom(isActiveSubject, (s, isActive) -> isActive)
                .filter(active -> active)
                .withLatestFrom(wifiCredentialsSubject, (o, credentials) -> credentials.paircode)
                .debounce(5, TimeUnit.SECONDS)
                .subscribe(this::savePairing));

        // Turns an already-paired response into a DeviceReset holding the reset codes; the device
        // value is never read, but an event is dropped until currentDeviceWrapper has emitted.
        addDisposable(pairDeviceResponseSubject
                .withLatestFrom(
                        repository.currentDeviceWrapper(),
                        (response, device) ->
                                new DeviceReset(
                                        response.deviceId,
                                        response.resetAuthorizationCode,
                                        response.resetConfirmationCode))
                .subscribe(
                        deviceReset -> {
                            // A null deviceId leaves no device to reset, so it is reported as an
                            // error.
                            if (deviceReset.deviceId != null) {
                                deviceAlreadyPairedSubject.onNext(deviceReset);
                            } else {
                                pairingErrorSubject.onNext("Unable to reset device.");
                            }
                        }));

        // Reuses the stored public key for the user and generates a certificate only when none
        // exists, reading the key again afterwards; the result goes to sendCertificate().
        generateCertificateSubject
                .withLatestFrom(repository.currentUser(), (generate, user) -> {
                    String publicKey = repository.getPublicKey(user.realmGet$userId());
                    if (publicKey == null) {
                        Timber.d("generate public key");
                        CertBuilder.generateCertificate(application.getApplicationContext(), user.realmGet$userId());
                        publicKey = repository.getPublicKey(user.realmGet$userId());
                    }
                    return publicKey;
                })
                .subscribe(sendCertificateSubject);

        // For a secondary user the IP address ends the Bluetooth phase at once. A primary user
        // goes on through a chain: IP address, fetchFingerprint, the UI supplying mikuFingerprint,
        // fetchCertificate, the UI supplying mikuCertificate, and finally bluetoothComplete.
        Predicate<String> notPrimaryUser = ipAddress -> !isPrimaryUser;
        mikuIpAddressSubject
                .filter(notPrimaryUser)
                .map(ipAddress -> true)
                .subscribe(bluetoothCompleteSubject);
        mikuIpAddressSubject
                .filter(ipAddress -> isPrimaryUser)
                .map(ipAddress -> true)
                .subscribe(fetchFingerprintSubject);
        mikuFingerprintSubject
                .map(fingerprint -> true)
                .subscribe(fetchCertificateSubject);
        mikuCertificateSubject
                .map(certificate -> true)
                .subscribe(bluetoothCompleteSubject);

        // A local bridge that carries the pairing response, with its owner flag, together with the
        // fetched device record into the save step.
        PublishSubject<Pair<PairDeviceResponse, DeviceResponse>> readyToSaveDeviceSubject = PublishSubject.create();
        // Runs after a successful pairDevice and looks up the paired device by the id in the
        // response.
        addDisposable(savedPairingSubject
                .flatMapSingle(
                response -> application.client().device(response.deviceId)
                        .onErrorResumeNext(new ErrorHandlerFunction<DeviceResponse>())
                        .map(deviceResponse -> new Pair<>(response, deviceResponse)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Timber.d("found the miku, continue");
                    readyToSaveDeviceSubject.onNext(response);
                }));

        // Reads the latest IP address, fingerprint and certificate; if any of the three has never
        // emitted, the pair is dropped and no device is saved.
        addDisposable(readyToSaveDeviceSubject
                .withLatestFrom(
                        mikuIpAddressSubject,
                        mikuFingerprintSubject,
                        mikuCertificateSubject,
                        (pair, ipAddress, fingerprint, certificate) -> {
                            PairDeviceResponse pairResponse = pair.first;
                            DeviceResponse deviceResponse = pair.second;
                            Device device = new Device(deviceResponse.device);
                            device.realmSet$ipAddress(ipAddress);
                            device.realmSet$fingerprint(fingerprint);
                            device.realmSet$rendCert(certificate);
                            // The owner flag is stored as an int: 1 for owner, 0 otherwise.
                            device.realmSet$isPrimaryUser(pairResponse.isOwner ? 1 : 0);
                            repository.addDevice(device);
                            // Makes the newly saved device the current one in the repository.
                            repository.setCurrentDeviceId(device.realmGet$deviceId());
                            return device;
                        })
                .subscribe(device -> {
                    Timber.d("1ST CONNECTION: saved device");
                    // Only a primary user whose saved device is itself primary counts as new. For
                    // example, a primary user whose pairing response had isOwner false gets isNew
                    // false.
                    boolean isNew = true;
                    if (!isPrimaryUser) {
                        isNew = false;
                    } else if (!device.isPrimaryUser()) {
                        isNew = false;
                    }
                    PairingSuccess pairing = new PairingSuccess(device.realmGet$deviceId(), isNew);
                    pairingSuccessSubject.onNext(pairing);
                }));

        // Tries the online logout first and then clears local state; on failure handleLogoutError
        // does the same cleanup without the analytics logout call.
        addDisposable(logoutSubject
                .flatMapSingle(done -> {
                    Timber.d("about to sign out online");
                    return client.logout().onErrorResumeNext(logoutErrorFunction);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> {
                    Timber.d("logged out online successfully");
                    AWSMobileClient.getInstance().signOut();
                    repository.clearPreferences();
                    application.peerConnectionClient().hardDisconnect();
                    // Setting the flag to false is what the isAuthenticated stream below turns
                    // into a signedOut event.
                    repository.setAuthenticated(false);
                    application.analytics().logout();
                }));

        // Passes only false values and flips them, so signedOut() emits true each time the
        // repository reports it is not authenticated.
        repository.isAuthenticated()
                .filter(isAuthenticated -> !isAuthenticated)
                .map(isAuthenticated -> !isAuthenticated)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(signedOutSubject);

        // Confirms the deletion with both reset codes from the DeviceReset, then emits
        // isPrimaryUser to repairDevice() on the main thread.
        deleteDeviceSubject
                .flatMapSingle(deviceReset -> {
                    DeleteDeviceRequest body = new DeleteDeviceRequest(deviceReset.resetConfirmationCode, deviceReset.resetAuthorizationCode);
                    return client
                            .confirmDeleteDevice(deviceReset.deviceId, body)
                            .onErrorResumeNext(new ErrorHandlerFunction<SuccessResponse>());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(success -> isPrimaryUser)
                .subscribe(repairDeviceSubject);
    }

    /**
     * Sends the paircode. On success it feeds savedPairingSubject, which leads to the device fetch
     * and save. An already-paired reply carrying both reset codes goes to
     * pairDeviceResponseSubject. Any other failure goes to savePairingErrorSubject, which while
     * the screen is active calls this method again after the 5-second debounce.
     */
    private void savePairing(String paircode) {
        isSavingPairingSubject.onNext(true);
        DeviceRequest request = new DeviceRequest(paircode, null);
        addDisposable(client.pairDevice(request)
                .onErrorResumeNext(pairingErrorFunction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.success) {
                        Timber.d("1ST CONNECTION: pair device response success");
                        savedPairingSubject.onNext(response);
                    } else {
                        Timber.d("could not pair device");
                        final String errorCode = response.errorCode;
                        final String resetAuthorizationCode = response.resetAuthorizationCode;
                        final String resetConfirmationCode = response.resetConfirmationCode;
                        // All three must be present, because a DeviceReset is only useful with a
                        // device id and both codes; a partial reply is treated as an ordinary
                        // failure and retried.
                        if (
                                errorCode != null && errorCode.equals(
                                        "deviceAlreadyPaired") &&
                                        resetAuthorizationCode != null && resetConfirmationCode != null) {
                            pairDeviceResponseSubject.onNext(response);
                        } else {
                            String errorMessage = "Could not save device token to cloud.";
                            Timber.d("save pairing error");
                            savePairingErrorSubject.onNext(errorMessage);
                        }
                    }
                }));
    }

    /**
     * Only a 403 with a body is parsed, as a PairDeviceResponse, and it follows the same
     * already-paired or retry branching as a normal reply. A body that cannot be read goes to
     * pairingError() with no retry, and every other error falls through to the retrying
     * savePairingErrorSubject.
     */
    private void handlePairingError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            Response pairError = ((HttpException) throwable).response();
            if (pairError.code() == 403) {
                ResponseBody body = pairError.errorBody();
                if (body != null) {
                    Gson gson = new Gson();
                    TypeAdapter<PairDeviceResponse> adapter = gson.getAdapter(PairDeviceResponse.class);
                    try {
                        PairDeviceResponse response = adapter.fromJson(body.string());
                        final String errorCode = response.errorCode;
                        final String resetAuthorizationCode = response.resetAuthorizationCode;
                        final String resetConfirmationCode = response.resetConfirmationCode;
                        if (
                                errorCode != null && errorCode.equals(
                                        "deviceAlreadyPaired") &&
                                        resetAuthorizationCode != null && resetConfirmationCode != null) {
                            pairDeviceResponseSubject.onNext(response);
                        } else {
                            String errorMessage = "Could not save device token to cloud.";
                            Timber.d("save pairing error");
                            savePairingErrorSubject.onNext(errorMessage);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        String errorMessage = errorMessage(throwable);
                        pairingErrorSubject.onNext(errorMessage);
                    }
                    // Returning here keeps a handled 403 from also triggering the generic retry
                    // below.
                    return;
                }
            }
        }
        String errorMessage = "Sorry, we could not pair this device.";
        savePairingErrorSubject.onNext(errorMessage);
    }

    /**
     * Runs the local sign-out even though the server call failed, so the app still ends up signed
     * out.
     */
    private void handleLogoutError(Throwable throwable) {
        Timber.e("could not sign out online: %s", throwable.getLocalizedMessage());
        Timber.d("sign out anyway");
        AWSMobileClient.getInstance().signOut();
        repository.clearPreferences();
        application.peerConnectionClient().hardDisconnect();
        repository.setAuthenticated(false);
    }

    /**
     * The payload of pairingSuccess(): the device to continue with, and whether it was newly
     * paired by its owner.
     */
    public static class PairingSuccess {
        public final String deviceId;
        public final boolean isNewDevice;

        PairingSuccess(String deviceId, boolean isNewDevice) {
            this.deviceId = deviceId;
            this.isNewDevice = isNewDevice;
        }
    }

    /**
     * Most getters expose PublishSubjects, so a subscriber sees only events emitted after it
     * subscribes; progress() is the exception and replays its latest value.
     */
    public Observable<WifiCredentials> wifiCredentials() {
        return wifiCredentialsSubject;
    }

    public Observable<PairingSuccess> pairingSuccess() {
        return pairingSuccessSubject;
    }

    public Observable<DeviceReset> deviceAlreadyPaired() {
        return deviceAlreadyPairedSubject;
    }

    public Observable<String> pairingError() {
        return pairingErrorSubject;
    }

    public Observable<Integer> progress() {
        return progressSubject;
    }

    /**
     * Emits the user's public key once generateCertificate() has run.
     */
    public Observable<String> sendCertificate() {
        return sendCertificateSubject;
    }

    public Observable<Boolean> fetchFingerprint() {
        return fetchFingerprintSubject;
    }

    public Observable<Boolean> fetchCertificate() {
        return fetchCertificateSubject;
    }

    /**
     * Emits true when the Bluetooth phase ends, either from the IP address for a secondary user or
     * from the certificate for a primary user.
     */
    public Observable<Boolean> bluetoothComplete() {
        return bluetoothCompleteSubject;
    }

    public Observable<Boolean> signedOut() {
        return signedOutSubject;
    }

    /**
     * Emits isPrimaryUser after a device deletion has been confirmed.
     */
    public Observable<Boolean> repairDevice() {
        return repairDeviceSubject;
    }
}
