/*
 * Backs a debug settings screen where each setter pushes a user's change into a PublishSubject,
 * and the constructor sends those changes through distinctUntilChanged into repository setters.
 * Repository streams are mirrored on the main thread into BehaviorSubjects, which the view reads
 * and which replay their latest value to new subscribers. Whether logging is enabled is recomputed
 * from onResume events and the current user, and storage permission is checked below Android Q.
 * Log upload zips the logs, reads them into memory and posts them as a multipart request,
 * reporting the result on logsUploaded. A send-email tap pairs the latest devices with the current
 * device id for the view to compose.
 */
package com.taldalio.mikucare.viewmodels;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.FileUtils;
import com.taldalio.mikucare.models.UserSettings;
import com.taldalio.mikucare.pipe.CertBuilder;
import com.taldalio.mikucare.viewmodels.data.CurrentDevices;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import timber.log.Timber;

public class DebugViewModel extends MikuViewModel {
    /**
     * Emits on every onResume and is combined with the current user to recompute the log toggle.
     */
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final PublishSubject<Boolean> appCertsResetSubject = PublishSubject.create();
    private final PublishSubject<Boolean> keystoreClearedSubject = PublishSubject.create();
    /**
     * Each BehaviorSubject from here on mirrors a repository value for the view, and the
     * PublishSubject that follows it carries the user's edits back to the repository.
     */
    private final BehaviorSubject<Boolean> ipv6Subject = BehaviorSubject.create();
    private final PublishSubject<Boolean> ipv6ChangedSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> fpsSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> fpsChangedSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> testServerSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> testServerChangedSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> testSignalServerSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> testSignalServerChangedSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> logFingerprintsSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> logFingerprintsChangedSubject = PublishSubject.create();
    private final BehaviorSubject<String> rendezvousSubject = BehaviorSubject.create();
    private final PublishSubject<String> rendezvousChangedSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> enableLogsSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> setEnableLogsSubject = PublishSubject.create();
    private final PublishSubject<Boolean> logsUploadedSubject = PublishSubject.create();
    /**
     * Trigger for the email pipeline. composeEmail is its output, carrying the devices gathered
     * when the tap arrived.
     */
    private final PublishSubject<Boolean> sendEmail = PublishSubject.create();
    private final PublishSubject<CurrentDevices> composeEmail = PublishSubject.create();

    /**
     * Created in the constructor from the stored Care Plus environment, so subscribers always get
     * a value at once.
     */
    private final BehaviorSubject<CarePlusViewModel.Environment> environmentSubject;

    public void onResume() {
        onResumeSubject.onNext(true);
    }

    /**
     * Deletes the current user's certificate, generates a new one and restarts the service.
     * Deletion comes first, so the new certificate is the one left in place. appCertsReset emits
     * only after the restart call returns.
     */
    public void resetAppCerts() {
        application.analytics().logEvent("rescue_keystore");

        Context context = application.getApplicationContext();
        String userId = repository.getCurrentUserId();
        CertBuilder.deleteCertificate(context, userId);
        CertBuilder.generateCertificate(context, userId);
        application.restartService();

        appCertsResetSubject.onNext(true);
    }

    /**
     * Runs the same delete, regenerate and restart sequence as resetAppCerts, but signals
     * completion on keystoreCleared.
     */
    public void clearKeystore() {
        application.analytics().logEvent("rescue_keystore");

        Context context = application.getApplicationContext();
        String userId = repository.getCurrentUserId();
        CertBuilder.deleteCertificate(context, userId);
        CertBuilder.generateCertificate(context, userId);
        application.restartService();

        keystoreClearedSubject.onNext(true);
    }

    /**
     * The analytics event is logged on every call, but distinctUntilChanged in the constructor
     * stops a repeated value from reaching repository.setIPv6.
     */
    public void setIPv6(boolean isOn) {
        application.analytics().logEvent("rescue_ipv6", createTypeAttribute(isOn));

        ipv6ChangedSubject.onNext(isOn);
    }

    public void setFPS(boolean isOn) {
        application.analytics().logEvent("rescue_fps", createTypeAttribute(isOn));

        fpsChangedSubject.onNext(isOn);
    }

    /**
     * Written straight to the repository: no analytics event and no mirrored stream.
     */
    public void setNewUI(boolean isOn) {
        repository.setNewUI(isOn);
    }

    /**
     * No analytics here. Repeated values are dropped before repository.setTestApi is called.
     */
    public void setTestServer(boolean isOn) {
        testServerChangedSubject.onNext(isOn);
    }

    public void setTestSignalServer(boolean isOn) {
        testSignalServerChangedSubject.onNext(isOn);
    }

    public void setLogFingerprints(boolean isOn) {
        application.analytics().logEvent("rescue_fingerprint", createTypeAttribute(isOn));

        logFingerprintsChangedSubject.onNext(isOn);
    }

    /**
     * The analytics type attribute is the prefix string itself, not on or off as for the boolean
     * toggles.
     */
    public void setRendezvous(String domainPrefix) {
        application.analytics().logEvent("rescue_rendevous", createTypeAttribute(domainPrefix));

        rendezvousChangedSubject.onNext(domainPrefix);
    }

    /**
     * Goes through the constructor pipeline, which merges the flag with the current user's sendLog
     * setting and pushes it to the server.
     */
    public void setEnableLogs(boolean isOn) {
        setEnableLogsSubject.onNext(isOn);
    }

    public void uploadLogs() {
        collectLogsForUpload();
    }

    public void sendEmail() {
        sendEmail.onNext(true);
    }

    /**
     * The preference is stored before the emit, so subscribers of currentCareplusEnv never see a
     * value that has not been saved.
     */
    public void setCarePlusEnv(CarePlusViewModel.Environment env) {
        repository.preferences().setCarePlusEnv(env);
        environmentSubject.onNext(env);
    }

    public Observable<Boolean> keystoreCleared() {
        return keystoreClearedSubject;
    }

    public Observable<Boolean> appCertsReset() {
        return appCertsResetSubject;
    }

    public Observable<Boolean> ipv6() {
        return ipv6Subject;
    }

    public Observable<Boolean> fps() {
        return fpsSubject;
    }

    public Observable<Boolean> testServer() {
        return testServerSubject;
    }

    public Observable<Boolean> testSignalServer() {
        return testSignalServerSubject;
    }

    public Observable<Boolean> logFingerprints() {
        return logFingerprintsSubject;
    }

    public Observable<String> rendezvous() {
        return rendezvousSubject;
    }

    public Observable<Boolean> enableLogs() {
        return enableLogsSubject;
    }

    public Observable<Boolean> logsUploaded() {
        return logsUploadedSubject;
    }

    public Observable<CurrentDevices> composeEmail() {
        return composeEmail;
    }

    /**
     * Returns the subject itself rather than an Observable, so holders can also push values into
     * it.
     */
    public BehaviorSubject<CarePlusViewModel.Environment> currentCareplusEnv() {
        return environmentSubject;
    }

    public DebugViewModel(MikuApplication application) {
        super(application);
        environmentSubject = BehaviorSubject.createDefault(repository.preferences().getCarePlusEnv());

        // The ipv6 stream is deduplicated and then delivered on the main thread into ipv6Subject.
        // Subscribing the subject directly lets it replay the latest repository value to the view.
        Observable<Boolean> ipv6Obs = repository.ipv6()
                .distinctUntilChanged();
        ipv6Obs.observeOn(AndroidSchedulers.mainThread())
                .subscribe(ipv6Subject);
        // Writes pass through distinctUntilChanged, so toggling to the same value twice calls the
        // repository setter only once.
        addDisposable(ipv6ChangedSubject.distinctUntilChanged().subscribe(repository::setIPv6));

        repository.fps()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fpsSubject);
        addDisposable(fpsChangedSubject.distinctUntilChanged().subscribe(repository::setFPS));

        repository.testApi()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(testServerSubject);
        addDisposable(testServerChangedSubject.distinctUntilChanged().subscribe(repository::setTestApi));

        repository.testSignalServer()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(testSignalServerSubject);
        addDisposable(testSignalServerChangedSubject.distinctUntilChanged().subscribe(repository::setTestSignalServer));

        repository.logFingerprints()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(logFingerprintsSubject);
        addDisposable(logFingerprintsChangedSubject.distinctUntilChanged().subscribe(repository::setLogFingerprints));

        repository.rendezvous()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rendezvousSubject);
        addDisposable(rendezvousChangedSubject.distinctUntilChanged().subscribe(repository::setRendezvous));

        // combineLatest waits until both onResume and currentUser have emitted, then recomputes on
        // each emission of either. The user value is only a trigger.
        Observable.combineLatest(
                onResumeSubject,
                repository.currentUser(),
                (ignore, user) -> user
        ).map(user -> {
            boolean enable = repository.getLogsEnabled();
            // Below Android Q, writing logs needs WRITE_EXTERNAL_STORAGE. For example, a stored
            // true on API 28 without the permission grant shows false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(application.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    enable = false;
                }
            }
            return enable;
        }).subscribe(enableLogsSubject);

        // Builds a new UserSettings with enableLog and enableLogPerm both set to the toggle, and
        // copies sendLog from the current user so it is kept. After the server update succeeds,
        // the locally built settings are stored, not the server's response.
        addDisposable(setEnableLogsSubject.withLatestFrom(repository.currentUser(), (b, user) -> {
            UserSettings updatedSettings = new UserSettings();
            updatedSettings.realmSet$enableLog(b);
            updatedSettings.realmSet$enableLogPerm(b);
            updatedSettings.realmSet$sendLog(user.realmGet$settings().realmGet$sendLog());
            return updatedSettings;
        }).flatMapSingle(settings -> client.updateUserSettings(settings)
                .onErrorResumeNext(new ErrorHandlerFunction<>())
                .observeOn(AndroidSchedulers.mainThread())
                .map(serverSettings -> settings)
        ).subscribe(repository::setUserSettings));

        // Each tap takes the latest device list and current device wrapper. Taps before both
        // streams have emitted are dropped. The current device id stays null when the wrapper
        // holds no device.
        sendEmail.withLatestFrom(repository.devices(), repository.currentDeviceWrapper(), (ignore, devices, currentDeviceWrapper) -> {
            String currentDeviceId = null;
            if (currentDeviceWrapper.device != null) {
                currentDeviceId = currentDeviceWrapper.device.realmGet$deviceId();
            }
            return new CurrentDevices(devices, currentDeviceId);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(composeEmail);
    }

    /**
     * Below Android Q without storage permission it returns without emitting anything. Otherwise
     * it zips the logs, reads them into memory and passes them to uploadLogs. An IOException in
     * either step emits false, and success is reported later by the upload callback.
     */
    private void collectLogsForUpload() { // reads zip file and upload
        boolean uploading = false;
        Context context = application.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Timber.d("cannot upload logs without permission");
                return;
            }
        }
        try {
            File log = FileUtils.createLogZip(context, false);
            if (log != null) {
                uploadLogs(readFileToBytes(log));
            }
            uploading = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!uploading) {
            logsUploadedSubject.onNext(false);
        }
    }

    private byte[] readFileToBytes(File file) throws IOException {
        // The buffer is sized from the file length and filled by a single read call.
        byte[] bytes = new byte[(int) file.length()];
        Timber.d("converting file to bytes: %s", file.length());
        try (FileInputStream fis = new FileInputStream(file)) {
            //noinspection ResultOfMethodCallIgnored
            fis.read(bytes);
        }
        return bytes;
    }

    /**
     * Sends the bytes as a text/plain multipart part named file, with a text/plain platform field
     * set to android. true is emitted only from the success callback, after ErrorHandlerFunction
     * has handled any error.
     */
    private void uploadLogs(byte[] bytes) {
        RequestBody plain = RequestBody.create(MediaType.parse("text/plain"), bytes);
        RequestBody platform = RequestBody.create(MediaType.parse("text/plain"), "android");
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", "file", plain);

        addDisposable(application.client().uploadLogs(filePart, platform)
                .onErrorResumeNext(new ErrorHandlerFunction<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bool -> {
                    Timber.d("uploaded logs to server");
                    logsUploadedSubject.onNext(true);
                }));
    }

    /**
     * Turns a toggle into the analytics attribute type. For example, true gives type=on and false
     * gives type=off.
     */
    private Map<String, String> createTypeAttribute(boolean isOn) {
        Map<String, String> map = new HashMap<>(1);
        map.put("type", isOn ? "on" : "off");
        return map;
    }

    /**
     * The rendezvous prefix is used unchanged as the type value.
     */
    private Map<String, String> createTypeAttribute(String rendezvous) {
        Map<String, String> map = new HashMap<>(1);
        map.put("type", rendezvous);
        return map;
    }

    /**
     * The volume is read from and written to preferences directly, with no stream involved.
     */
    public int webRTCVolume() {
        return repository.preferences().getWebRTCVolume();
    }

    public void setWebRTCVolume(int value) {
        repository.preferences().setWebRTCVolume(value);
    }
}
