/*
 * Holds the app's shared state as RxJava subjects, persists users and devices in Realm and mirrors
 * user flags in Preferences. Most setters write to Realm or Preferences first and then push the
 * new value into the matching subject; the getters hand those subjects out as Observables. The
 * constructor wires the derived streams. The stored user id yields the user record and its device
 * list. That list, combined with the current device id, selects a DeviceWrapper, which in turn
 * feeds the current Device and its per-field subjects such as temperature, screenshot and IR mode.
 * Activity lists are built by merging incoming batches into a stored list on the main thread.
 */
package com.taldalio.mikucare.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.taldalio.mikucare.models.AlarmData;
import com.taldalio.mikucare.models.AlarmFeedbackResponse;
import com.taldalio.mikucare.models.CribCorners;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceActivity;
import com.taldalio.mikucare.models.DeviceCapabilities;
import com.taldalio.mikucare.models.DeviceSensitivity;
import com.taldalio.mikucare.models.NotificationSettings;
import com.taldalio.mikucare.models.OptionalString;
import com.taldalio.mikucare.models.OtaUpdate;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.models.UserSettings;
import com.taldalio.mikucare.pipe.data.Screenshot;
import com.taldalio.mikucare.pipe.data.TemperaturePacket;
import com.taldalio.mikucare.services.responses.AnalyticsResponse;
import com.taldalio.mikucare.services.responses.AnalyticsSummaryResponse;
import com.taldalio.mikucare.viewmodels.MonitorViewModel;
import com.taldalio.mikucare.viewmodels.data.CarePlusDeepLink;
import com.taldalio.mikucare.viewmodels.data.DeviceUser;
import com.taldalio.mikucare.viewmodels.data.Invitation;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Each instance keeps its own subjects, caches and subscriptions, so every part of the app that
 * shares this state must share the same instance.
 */
public class Repository {
    private static final String TAG = "Repository";
    /**
     * Collects every subscription the constructor creates, so the wiring pipelines stay together
     * in one container.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * A plain flag with no subject behind it. Readers get the value at call time and are not
     * notified of changes.
     */
    private boolean appForeground = false;

    /**
     * Two-level cache keyed first by device id and then by the analytics date-type string. It
     * lives only in memory, so a new instance starts empty and nothing here is written to Realm.
     */
    private final Map<String, Map<String, AnalyticsSummaryResponse>> analyticsSummaryMap = new HashMap<>();
    private final Map<String, Map<String, AnalyticsResponse>> analyticsMap = new HashMap<>();

    private final Preferences preferences;

    /**
     * Created without a default, so combineLatest and switchMap below stay idle until a user id is
     * known, either from Preferences at startup or from saveUser.
     */
    private final BehaviorSubject<String> currentUserId = BehaviorSubject.create();
    private final BehaviorSubject<User> currentUser = BehaviorSubject.create();
    /**
     * Starts as an empty list, so a subscriber receives something at once, before any Realm query
     * has delivered the user's devices.
     */
    private final BehaviorSubject<List<Device>> devices = BehaviorSubject.createDefault(new ArrayList<>());

    private final BehaviorSubject<String> currentDeviceId = BehaviorSubject.create();
    private final BehaviorSubject<Device> currentDevice = BehaviorSubject.create();
    /**
     * Each activity category has a stored list here and an incoming-batch subject further down;
     * the constructor merges each batch into its stored list.
     */
    private final BehaviorSubject<List<DeviceActivity>> allDeviceActivity = BehaviorSubject.createDefault(new ArrayList<>());
    private final BehaviorSubject<List<DeviceActivity>> movementDeviceActivity = BehaviorSubject.createDefault(new ArrayList<>());
    private final BehaviorSubject<List<DeviceActivity>> soundDeviceActivity = BehaviorSubject.createDefault(new ArrayList<>());
    private final BehaviorSubject<List<DeviceActivity>> noMovementDeviceActivity = BehaviorSubject.createDefault(new ArrayList<>());
    private final BehaviorSubject<List<DeviceActivity>> starredDeviceActivity = BehaviorSubject.createDefault(new ArrayList<>());
    /**
     * A PublishSubject, unlike most fields here, so a late subscriber does not receive the last
     * orientation; only changes made after subscribing arrive.
     */
    private final PublishSubject<Integer> orientationChanged = PublishSubject.create();
    private final BehaviorSubject<List<Float>> respirationMovement = BehaviorSubject.create();
    private final BehaviorSubject<Integer> respirationRate = BehaviorSubject.create();
    private final BehaviorSubject<MonitorViewModel.RespirationStatus> respirationStatus = BehaviorSubject.create();
    private final BehaviorSubject<Float> soundPeakSubject = BehaviorSubject.create();
    private final BehaviorSubject<DeviceHost> deviceHostChanged = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> isPlaylistActive = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> isMuted = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> isBackgroundAudioEnabledSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> isTalking = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> isTrackingVitals = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> isUsingCelsius = BehaviorSubject.create();
    private final BehaviorSubject<String> appThemeSubject = BehaviorSubject.create();
    private final BehaviorSubject<OnboardingIpAddress> ipAddress = BehaviorSubject.create();
    /**
     * The default true is replaced in the constructor by the value read back from Preferences.
     */
    private final BehaviorSubject<Boolean> showAlarmFeedbackReasons = BehaviorSubject.createDefault(true);
    /**
     * Tracks whether saveClient has run since the last reset; clearPreferences and resetClient put
     * it back to false.
     */
    private final BehaviorSubject<Boolean> didSaveClient = BehaviorSubject.createDefault(false);
    /**
     * Publish-only: an observer sees only the authentication changes made after it subscribed.
     */
    private final PublishSubject<Boolean> authenticated = PublishSubject.create();

    /**
     * Receive new activity batches; they carry no state themselves and only trigger the merge
     * pipelines set up in the constructor.
     */
    private final PublishSubject<List<DeviceActivity>> addAllDeviceActivity = PublishSubject.create();
    private final PublishSubject<List<DeviceActivity>> addMovementDeviceActivity = PublishSubject.create();
    private final PublishSubject<List<DeviceActivity>> addSoundDeviceActivity = PublishSubject.create();
    private final PublishSubject<List<DeviceActivity>> addNoMovementDeviceActivity = PublishSubject.create();
    private final PublishSubject<List<DeviceActivity>> addStarredDeviceActivity = PublishSubject.create();
    /**
     * Its value is never read; each onNext re-fires the device-selection combineLatest, because a
     * BehaviorSubject emits on every onNext even when the value is the same, which forces the
     * current device to be picked again from the latest list.
     */
    private final BehaviorSubject<Boolean> deviceChanged = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> isAlarmEnabled = BehaviorSubject.create();
    /**
     * Starts with a wrapper around null so "no current device" can travel through the stream,
     * since RxJava 2 does not allow null items.
     */
    private final BehaviorSubject<DeviceWrapper> currentDeviceWrapper = BehaviorSubject.createDefault(new DeviceWrapper(null));
    private final BehaviorSubject<NotificationSettings> notificationSettings = BehaviorSubject.create();
    private final BehaviorSubject<TemperaturePacket> temperature = BehaviorSubject.create();
    private final BehaviorSubject<Screenshot> screenshotSubject = BehaviorSubject.create();
    private final BehaviorSubject<Integer> videoQuality = BehaviorSubject.create();
    private final BehaviorSubject<String> irModeSubject = BehaviorSubject.create();
    private final BehaviorSubject<String> ledSubject = BehaviorSubject.create();
    private final BehaviorSubject<String> brightnessSubject = BehaviorSubject.create();
    private final BehaviorSubject<Invitation> invitationSubject = BehaviorSubject.create();
    /**
     * Same idea as the wrapper: an all-null deep link stands for "none", so a subscriber always
     * receives a value.
     */
    private final BehaviorSubject<CarePlusDeepLink> carePlusDeepLinkSubject = BehaviorSubject.createDefault(new CarePlusDeepLink(null, null, null));
    private final PublishSubject<AlarmData> stopAlarmSubject = PublishSubject.create();
    private final PublishSubject<AlarmData> viewAlarmSubject = PublishSubject.create();
    private final PublishSubject<AlarmFeedbackResponse> alarmFeedbackSubject = PublishSubject.create();

    /**
     * One minute before construction; both analytics time subjects start from this same instant.
     */
    private final DateTime initialTime = new DateTime().minusMinutes(1);
    private final BehaviorSubject<DateTime> bufferedAnalyticsTimeSubject = BehaviorSubject.createDefault(initialTime);
    private final BehaviorSubject<DateTime> analyticsTimeSubject = BehaviorSubject.createDefault(initialTime);

    /**
     * The defaults here apply only until the constructor replaces them with the values read from
     * Preferences.
     */
    private final BehaviorSubject<Boolean> ipv6Subject = BehaviorSubject.createDefault(true);
    private final BehaviorSubject<Boolean> fpsSubject = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> newUISubject = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> testApiSubject = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> testSignalServerSubject = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> logFingerprintsSubject = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<String> rendezvousSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> criticalUpdateSubject = BehaviorSubject.create();
    private final BehaviorSubject<OtaUpdate> otaUpdateSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> didSyncAlarmsSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> serviceConnectedSubject = PublishSubject.create();
    private final PublishSubject<Boolean> fetchDevicesSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> hideForegroundAudioInfoSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> hideBackgroundAudioInfoSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> hideNoAudioInfoSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> viewedInfomercialSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> hideInfomercialButtonSubject = BehaviorSubject.create();
    private final BehaviorSubject<String> localSsidSubject = BehaviorSubject.create();
    private final PublishSubject<DeviceUser> promptAccessCodeSubject = PublishSubject.create();
    private final PublishSubject<DeviceUser> promptRePairSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> monitorBottomSheetSubject = BehaviorSubject.createDefault(false);
    /**
     * Starts on the "analytics_none" tab. The share and save click pipelines read the latest value
     * of this subject to decide which tab they report.
     */
    private final BehaviorSubject<String> analyticsBottomSheetSubject = BehaviorSubject.createDefault("analytics_none");
    private final BehaviorSubject<DeviceSensitivity> sensitivitySubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> clickShareAnalyticsSubject = PublishSubject.create();
    private final PublishSubject<Boolean> clickSaveAnalyticsSubject = PublishSubject.create();
    private final PublishSubject<String> shareAnalyticsSubject = PublishSubject.create();
    private final PublishSubject<String> saveAnalyticsSubject = PublishSubject.create();
    private final PublishSubject<String> displaySurveySubject = PublishSubject.create();
    /**
     * The token is wrapped in OptionalString so a null token can still be published; a bare null
     * would be rejected by the subject.
     */
    private final BehaviorSubject<OptionalString> tokenSubject = BehaviorSubject.createDefault(new OptionalString(null));

    /**
     * The access-code prompt currently pending. promptAccessCode compares against it to avoid
     * emitting twice for the same device, and it stays set until clearAccessCode runs.
     */
    private DeviceUser pendingAccessCode = null;
    private DeviceUser pendingRePair = null;
    /**
     * Cached copy of the user's enableLogPerm setting, read from Realm in the constructor and
     * again after saveUser, and set directly by saveUserSettings.
     */
    private boolean logsEnabled;
    /**
     * A single-thread scheduler, so the background screenshot writes queued on it run one after
     * another in submission order.
     */
    private final Scheduler writeScheduler;

    /**
     * The order matters: persisted ids are pushed first, the pipelines are subscribed next, and
     * then the flag subjects are seeded from Preferences. BehaviorSubjects replay their latest
     * value, so ids pushed before a pipeline subscribes are still seen by it.
     */
    public Repository(Context context) {
        writeScheduler = Schedulers.single();
        preferences = new Preferences(context);

        // Restores the last signed-in user id. The subject is left empty when none is stored,
        // because it cannot hold null.
        String currentUserId = getCurrentUserId();
        if (currentUserId != null) {
            this.currentUserId.onNext(currentUserId);
        }

        // switchMap disposes the previous user's query whenever a new id arrives, which closes
        // that query's Realm through doFinally in getUser. compareTo-based distinctUntilChanged
        // then drops re-emissions where Realm reports the same user again.
        Observable<User> userObservable = this.currentUserId.switchMap(this::getUser)
                .distinctUntilChanged((user, user1) -> user.compareTo(user1) == 0);
        compositeDisposable.add(userObservable.subscribe(user -> {
            Timber.d("MERGE: current user changed");
            currentUser.onNext(user);
        }));

        // Without these distinct filters, pushing the same id again would start a needless new
        // device query.
        Observable<String> userIdChanged = this.currentUserId.distinctUntilChanged();
        Observable<String> deviceIdChanged = this.currentDeviceId.distinctUntilChanged();
        // Emits only once both a user id and a device id exist. The combiner returns just the user
        // id, so switching devices re-runs getDevices for the same user; for example, moving from
        // device "a" to "b" re-queries the device list of the current user.
        Observable<List<Device>> deviceChangeObservable = Observable.combineLatest(userIdChanged, deviceIdChanged, (userId, deviceId) -> {
            Timber.tag(TAG).d("MERGE: something changed: userId: %s, deviceId: %s, deviceChanged - fetch devices", userId, deviceId);
            return userId;
        }).observeOn(AndroidSchedulers.mainThread())
                .switchMap(this::getDevices);
        compositeDisposable.add(deviceChangeObservable.subscribe(devices::onNext));

        // Restores the last selected device id, so the pipeline above can fire as soon as the user
        // id is also known.
        String uniqueDeviceId = getCurrentDeviceId();
        // Local aliases pointing at the same subjects as the fields of the same names; the
        // all-activity merge pipeline below is written against them.
        PublishSubject<List<DeviceActivity>> activitySubject = addAllDeviceActivity;
        BehaviorSubject<List<DeviceActivity>> allDeviceActivity = this.allDeviceActivity;
        if (uniqueDeviceId != null) {
            Timber.tag("~cap").d("MERGE: initialize with current device id: %s", uniqueDeviceId);
            currentDeviceId.onNext(uniqueDeviceId);
        }

        // The three display flags are seeded from Preferences, so subscribers see stored values
        // before any setter runs.
        isTrackingVitals.onNext(preferences().getTrackingVitals());
        isUsingCelsius.onNext(preferences().getUsingCelsius());
        appThemeSubject.onNext(preferences().getAppTheme());

        // Picks the first device in the latest list whose id matches the current id; when none
        // matches, the result is a wrapper around null. For example, with devices [a, b] and id
        // "b" the result is wrapper(b), while id "c" gives wrapper(null). The deviceChanged value
        // itself is ignored and serves only as a trigger.
        Observable<DeviceWrapper> deviceWrapperObservable = Observable.combineLatest(devices, deviceIdChanged, deviceChanged, (devices, id, deviceChanged) -> {
                    Timber.d("MERGE: merging devices: %s, uniqueDeviceId: %s, deviceChanged", devices.size(), id);
                    DeviceWrapper deviceWrapper = null;
                    for (Device device : devices) {
                        if (device.realmGet$deviceId() != null && device.realmGet$deviceId().equals(id)) {
                            deviceWrapper = new DeviceWrapper(device);
                            // Fingerprints are written to the log only while the logFingerprints
                            // flag is on.
                            if(getLogFingerprints()) {
                                Timber.tag(TAG).d("adding device name: %s fingerprint: %s", device.realmGet$subjectName(), device.realmGet$fingerprint());
                            } else {
                                Timber.tag(TAG).d("adding device name: %s", device.realmGet$subjectName());
                            }
                            Timber.d("current device carePlus: %s", device.realmGet$carePlus());
                            // Stops at the first match, so if two entries ever share an id, the
                            // earlier one in the subjectName-sorted list wins.
                            break;
                        }
                    }
                    if (deviceWrapper == null) {
                        Timber.d("set null device wrapper");
                        deviceWrapper = new DeviceWrapper(null);
                    }
                    return deviceWrapper;
                });
        compositeDisposable.add(deviceWrapperObservable.subscribe(currentDeviceWrapper::onNext));

        // Fires after saveDeviceHost. If the host belongs to the current device, the same wrapper
        // is emitted again, which notifies wrapper observers; otherwise a null wrapper is
        // published. withLatestFrom always has a value to pair with, because currentDeviceWrapper
        // starts with a default.
        Observable<DeviceWrapper> deviceHostObservable = deviceHostChanged
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(currentDeviceWrapper, (deviceHost, deviceWrapper) -> {
                    if (deviceWrapper.device == null || deviceWrapper.device.realmGet$deviceId() == null || !deviceWrapper.device.realmGet$deviceId().equals(deviceHost.deviceId)) {
                        Timber.d("device host changed, no device");
                        deviceWrapper = new DeviceWrapper(null);
                    } else {
                        Timber.d("device host changed, add device: %s", deviceWrapper.device.realmGet$subjectName());
                    }
                    return deviceWrapper;
                });
        compositeDisposable.add(deviceHostObservable.subscribe(currentDeviceWrapper::onNext));

        // Merges a batch into the stored list. The LinkedHashSet keeps existing items first and
        // drops duplicates according to DeviceActivity equality, and the sort then orders the list
        // newest first by createdAt. For example, stored [t3, t1] plus a batch [t2, t1] gives the
        // set {t3, t1, t2}, which sorts to [t3, t2, t1]. Observing on the main thread runs the
        // merges one at a time.
        Observable<List<DeviceActivity>> addAllActivityObservable = activitySubject
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(allDeviceActivity, (list, current) -> {
                    Timber.d("--- ADDING ALL DEVICE ACTIVITY");
                    Set<DeviceActivity> set = new LinkedHashSet<>(current);
                    set.addAll(list);
                    List<DeviceActivity> newList = new ArrayList<>(set);
                    Collections.sort(newList, (o1, o2) -> o2.createdAt.compareTo(o1.createdAt));
                    return newList;
                });
        compositeDisposable.add(addAllActivityObservable.subscribe(allDeviceActivity::onNext));

        // Movement activity uses the same merge-and-sort as the all-activity list, with its own
        // incoming and stored subjects.
        Observable<List<DeviceActivity>> addMovementObservable = addMovementDeviceActivity
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(movementDeviceActivity, (list, current) -> {
                    Set<DeviceActivity> set = new LinkedHashSet<>(current);
                    set.addAll(list);
                    List<DeviceActivity> newList = new ArrayList<>(set);
                    Collections.sort(newList, (o1, o2) -> o2.createdAt.compareTo(o1.createdAt));
                    return newList;
                });
        compositeDisposable.add(addMovementObservable.subscribe(movementDeviceActivity::onNext));

        // Sound activity, merged and sorted newest first the same way.
        Observable<List<DeviceActivity>> addSoundObservable = addSoundDeviceActivity
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(soundDeviceActivity, (list, current) -> {
                    Set<DeviceActivity> set = new LinkedHashSet<>(current);
                    set.addAll(list);
                    List<DeviceActivity> newList = new ArrayList<>(set);
                    Collections.sort(newList, (o1, o2) -> o2.createdAt.compareTo(o1.createdAt));
                    return newList;
                });
        compositeDisposable.add(addSoundObservable.subscribe(soundDeviceActivity::onNext));

        // No-movement activity, merged and sorted newest first the same way.
        Observable<List<DeviceActivity>> addNoMovementObservable = addNoMovementDeviceActivity
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(noMovementDeviceActivity, (list, current) -> {
                    Set<DeviceActivity> set = new LinkedHashSet<>(current);
                    set.addAll(list);
                    List<DeviceActivity> newList = new ArrayList<>(set);
                    Collections.sort(newList, (o1, o2) -> o2.createdAt.compareTo(o1.createdAt));
                    return newList;
                });
        compositeDisposable.add(addNoMovementObservable.subscribe(noMovementDeviceActivity::onNext));

        // Starred activity, merged and sorted newest first the same way.
        Observable<List<DeviceActivity>> addStarredObservable = addStarredDeviceActivity
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(starredDeviceActivity, (list, current) -> {
                    Set<DeviceActivity> set = new LinkedHashSet<>(current);
                    set.addAll(list);
                    List<DeviceActivity> newList = new ArrayList<>(set);
                    Collections.sort(newList, (o1, o2) -> o2.createdAt.compareTo(o1.createdAt));
                    return newList;
                });
        compositeDisposable.add(addStarredObservable.subscribe(starredDeviceActivity::onNext));

        // The stored feedback-reasons preference is reset to null before it is read back, so the
        // subject receives whatever Preferences yields for a reset entry rather than a value saved
        // in an earlier session.
        preferences().setShowAlarmFeedbackReasons(null);
        showAlarmFeedbackReasons.onNext(preferences().getShowAlarmFeedbackReasons());
        isAlarmEnabled.onNext(preferences().isAlarmEnabled());

        // Null wrappers are filtered out, so currentDevice keeps the last real device even after
        // the wrapper is cleared; getCurrentDevice can therefore still return a device after a
        // null wrapper has been published.
        Observable<Device> wrappedDeviceObservable = currentDeviceWrapper.filter(deviceWrapper -> deviceWrapper.device != null)
                .map(deviceWrapper -> {
                    Timber.d("MERGE: device wrapper changed, set current device");
                    return deviceWrapper.device;
                });
        compositeDisposable.add(wrappedDeviceObservable.subscribe(currentDevice::onNext));

        // Default equality drops repeats, so notification settings are rebuilt only when the
        // emitted Device differs from the previous one.
        Observable<Device> currentDeviceObservable = currentDevice.distinctUntilChanged();

        // Rebuilds the notification settings from the device's eight alarm fields, passed in the
        // same order as fetchNotificationSettings and saveDeviceNotifications use.
        Observable<NotificationSettings> changeAlarmsObservable = currentDeviceObservable
                .map(device -> new NotificationSettings(
                        device.realmGet$onMovement(),
                        device.realmGet$onNoMovement(),
                        device.realmGet$onSound(),
                        device.realmGet$onAsleepAwake(),
                        device.realmGet$onOffline(),
                        device.realmGet$alarmTone(),
                        device.realmGet$onAsleep(),
                        device.realmGet$onAwake()
                ));
        compositeDisposable.add(changeAlarmsObservable.subscribe(notificationSettings::onNext));

        // Unlike the settings pipeline, this one and those below it map every currentDevice
        // emission without a distinct filter.
        Observable<TemperaturePacket> temperatureObservable = currentDevice
                .map(device -> new TemperaturePacket(device.realmGet$temperature(), device.realmGet$humidity()));
        compositeDisposable.add(temperatureObservable.subscribe(temperature::onNext));

        // Turns the stored screenshot bytes into a Bitmap. A null or empty array skips decoding
        // and leaves the bitmap null; the Screenshot still carries the device id, so an observer
        // can tell which device has no image.
        Observable<Screenshot> screenshotObservable = currentDevice
                .map(device -> {
                    Bitmap bitmap = null;
                    byte[] imageByteArray = device.realmGet$screenshot();
                    if (imageByteArray != null && imageByteArray.length > 0) {
                        bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                    }
                    return new Screenshot(device.realmGet$deviceId(), bitmap);
                });
        compositeDisposable.add(screenshotObservable.subscribe(screenshotSubject::onNext));

        Observable<Integer> videoQualityObservable = currentDevice
                .map(Device::realmGet$videoQuality);
        compositeDisposable.add(videoQualityObservable.subscribe(videoQuality::onNext));

        // The IR mode, LED and brightness pipelines skip devices whose field is null, because a
        // subject cannot carry null; the last non-null value stays current.
        Observable<String> irModeObservable = currentDevice
                .filter(device -> device.realmGet$irMode() != null)
                .map(Device::realmGet$irMode);
        compositeDisposable.add(irModeObservable.subscribe(irModeSubject::onNext));

        Observable<String> ledObservable = currentDevice
                .filter(device -> device.realmGet$led() != null)
                .map(Device::realmGet$led);
        compositeDisposable.add(ledObservable.subscribe(ledSubject::onNext));

        Observable<String> brightnessObservable = currentDevice
                .filter(device -> device.realmGet$ledBrightness() != null)
                .map(Device::realmGet$ledBrightness);
        compositeDisposable.add(brightnessObservable.subscribe(brightnessSubject::onNext));

        // The critical-update flag, OTA state and sensitivity come straight from each emitted
        // device.
        Observable<Boolean> criticalUpdateObservable = currentDevice
                .map(Device::realmGet$criticalUpdateInProgress);
        compositeDisposable.add(criticalUpdateObservable.subscribe(criticalUpdateSubject::onNext));

        Observable<OtaUpdate> otaUpdateObservable = currentDevice
                .map(Device::otaUpdate);
        compositeDisposable.add(otaUpdateObservable.subscribe(otaUpdateSubject::onNext));

        Observable<DeviceSensitivity> deviceSensitivityObservable = currentDevice
                .map(Device::sensitivity);
        compositeDisposable.add(deviceSensitivityObservable.subscribe(sensitivitySubject::onNext));

        // A share click is turned into the name of the currently selected analytics tab; saves, on
        // the next pipeline, work the same way. A click therefore reports whatever tab
        // toggleAnalyticsBottomSheet set last, or "analytics_none".
        Observable<String> clickShareObservable = clickShareAnalyticsSubject
                .withLatestFrom(analyticsBottomSheetSubject, (ignored, tab) -> tab);
        compositeDisposable.add(clickShareObservable.subscribe(shareAnalyticsSubject::onNext));

        Observable<String> clickSaveObservable = clickSaveAnalyticsSubject
                .withLatestFrom(analyticsBottomSheetSubject, (ignored, tab) -> tab);
        compositeDisposable.add(clickSaveObservable.subscribe(saveAnalyticsSubject::onNext));

        // Seeds the remaining persisted flags, so subscribers get the stored values immediately.
        invitationSubject.onNext(preferences().getInvitation());
        didSyncAlarmsSubject.onNext(preferences().didSyncAlarms());
        isBackgroundAudioEnabledSubject.onNext(preferences().isBackgroundAudioEnabled());
        hideForegroundAudioInfoSubject.onNext(preferences().getHideForegroundAudioInfo());
        hideBackgroundAudioInfoSubject.onNext(preferences().getHideBackgroundAudioInfo());
        hideNoAudioInfoSubject.onNext(preferences().getHideNoAudioInfo());
        viewedInfomercialSubject.onNext(preferences().getViewedInfomercial());
        hideInfomercialButtonSubject.onNext(preferences().getHideInfomercialButton());
        ipv6Subject.onNext(preferences().getIPv6());
        fpsSubject.onNext(preferences().getFPS());
        newUISubject.onNext(preferences().getNewUI());
        testApiSubject.onNext(preferences().getTestApi());
        testSignalServerSubject.onNext(preferences().getTestSignalServer());
        logFingerprintsSubject.onNext(preferences().getLogFingerprints());
        rendezvousSubject.onNext(preferences().getRendezvous());

        // Read once at construction and kept in the field. saveUser reads it from Realm again;
        // saveUserSettings sets it directly.
        logsEnabled = fetchLogsEnabled();
    }

    public void setEmail(String email) {
        preferences.setEmail(email);
    }

    public void setPassword(String password) {
        preferences.setPassword(password);
    }

    /**
     * Only persisted. Unlike the identity token below, this one has no subject, so nothing is
     * notified.
     */
    public void setToken(String token) {
        preferences.setToken(token);
    }

    /**
     * A null token is allowed; it is published as an empty OptionalString.
     */
    public void setCognitoToken(String token) {
        tokenSubject.onNext(new OptionalString(token));
    }

    public void setUser(User user) {
        saveUser(user);
    }

    /**
     * Replaces the current user's stored device list, merging in fields kept locally; see
     * saveDevices.
     */
    public void setDevices(List<Device> devices) {
        Timber.tag(TAG).d("set devices");
        saveDevices(devices);
    }

    /**
     * Besides storing the device, this makes it the current device whenever a user id is known.
     */
    public void addDevice(Device device) {
        saveDevice(device);
    }

    public void removeDevice(String deviceId) {
        removeDeviceFromStore(deviceId);
    }

    /**
     * The id is always persisted, even when null. A null id cannot go into the id subject, so a
     * null wrapper is published directly and currentDeviceId keeps its previous value.
     */
    public void setCurrentDeviceId(String currentDeviceId) {
        Timber.tag("~cap").d("MERGE: set current device id to %s", currentDeviceId);
        preferences.setCurrentDeviceId(currentDeviceId);
        if (currentDeviceId != null) {
            this.currentDeviceId.onNext(currentDeviceId);
            Timber.d("MERGE: device id changed to: %s", currentDeviceId);
        } else {
            Timber.d("MERGE: setting null device id, send null device wrapper");
            currentDeviceWrapper.onNext(new DeviceWrapper(null));
        }
    }

    /**
     * These five methods append batches; the merge into the stored list happens later, on the main
     * thread, in the constructor pipelines.
     */
    public void allDeviceActivity(List<DeviceActivity> activityList) {
        addAllDeviceActivity.onNext(activityList);
    }

    public void movementDeviceActivity(List<DeviceActivity> activityList) {
        addMovementDeviceActivity.onNext(activityList);
    }

    public void soundDeviceActivity(List<DeviceActivity> activityList) {
        addSoundDeviceActivity.onNext(activityList);
    }

    public void noMovementDeviceActivity(List<DeviceActivity> activityList) {
        addNoMovementDeviceActivity.onNext(activityList);
    }

    public void starredDeviceActivity(List<DeviceActivity> activityList) {
        addStarredDeviceActivity.onNext(activityList);
    }

    /**
     * Clears the stored list synchronously and then emits the batch. The merge runs afterwards on
     * the main thread and reads the emptied list, so the result holds only this batch,
     * deduplicated and sorted newest first.
     */
    public void refreshAllDeviceActivity(List<DeviceActivity> activityList) {
        allDeviceActivity.onNext(new ArrayList<>());
        addAllDeviceActivity.onNext(activityList);
    }

    public void refreshMovementDeviceActivity(List<DeviceActivity> activityList) {
        movementDeviceActivity.onNext(new ArrayList<>());
        addMovementDeviceActivity.onNext(activityList);
    }

    public void refreshSoundDeviceActivity(List<DeviceActivity> activityList) {
        soundDeviceActivity.onNext(new ArrayList<>());
        addSoundDeviceActivity.onNext(activityList);
    }

    public void refreshNoMovementDeviceActivity(List<DeviceActivity> activityList) {
        noMovementDeviceActivity.onNext(new ArrayList<>());
        addNoMovementDeviceActivity.onNext(activityList);
    }

    public void refreshStarredDeviceActivity(List<DeviceActivity> activityList) {
        starredDeviceActivity.onNext(new ArrayList<>());
        addStarredDeviceActivity.onNext(activityList);
    }


    /**
     * The live monitoring values below are pushed straight into subjects and are never persisted.
     */
    public void setOrientation(int orientation) {
        orientationChanged.onNext(orientation);
    }

    public void addRespirationMovement(List<Float> movement) {
        respirationMovement.onNext(movement);
    }

    public void addRespirationRate(int rate) {
        respirationRate.onNext(rate);
    }

    public void addRespirationStatus(MonitorViewModel.RespirationStatus status) {
        respirationStatus.onNext(status);
    }

    public void addSoundPeak(float soundPeak) {
        soundPeakSubject.onNext(soundPeak);
    }

    /**
     * Writes the IP address to Realm and then notifies the host pipeline, which re-emits or clears
     * the current device wrapper.
     */
    public void setDeviceHost(DeviceHost deviceHost) {
        saveDeviceHost(deviceHost);
    }

    public void setDeviceRendezvous(String deviceId, String rendezvous) {
        saveDeviceRendezvous(deviceId, rendezvous);
    }

    /**
     * Passing null clears the stored rendezvous value of that device.
     */
    public void clearDeviceRendezvous(String deviceId) {
        saveDeviceRendezvous(deviceId, null);
    }

    /**
     * The playback, mute and talk states are kept in memory only.
     */
    public void setPlaylistActive(boolean active) {
        isPlaylistActive.onNext(active);
    }

    public void setMuted(boolean muted) {
        isMuted.onNext(muted);
    }

    /**
     * Persisted first and then published, so anyone who reads Preferences after seeing the event
     * gets the new value.
     */
    public void setBackgroundAudioEnabled(boolean enabled) {
        preferences().setBackgroundAudioEnabled(enabled);
        isBackgroundAudioEnabledSubject.onNext(enabled);
    }

    public void setTalking(boolean talking) {
        isTalking.onNext(talking);
    }

    public void setTrackingVitals(boolean trackingVitals) {
        Timber.d("set tracking vitals: %s", trackingVitals);
        preferences.setTrackingVitals(trackingVitals);
        isTrackingVitals.onNext(trackingVitals);
    }

    public void setUsingCelsius(boolean usingCelsius) {
        preferences.setUsingCelsius(usingCelsius);
        isUsingCelsius.onNext(usingCelsius);
    }

    public void setAppTheme(String appTheme) {
        preferences.setAppTheme(appTheme);
        appThemeSubject.onNext(appTheme);
    }

    /**
     * Wipes Preferences and resets the in-memory activity lists, the device wrapper and the client
     * flag. Realm data, the id subjects and currentDevice are left as they are.
     */
    public void clearPreferences() {
        Timber.d("clear preferences");
        preferences.clear();
        allDeviceActivity.onNext(new ArrayList<>());
        movementDeviceActivity.onNext(new ArrayList<>());
        soundDeviceActivity.onNext(new ArrayList<>());
        noMovementDeviceActivity.onNext(new ArrayList<>());
        starredDeviceActivity.onNext(new ArrayList<>());
        Timber.d("clear device wrapper");
        currentDeviceWrapper.onNext(new DeviceWrapper(null));
        didSaveClient.onNext(false);
    }

    /**
     * The hostname and IP are logged and published as-is; nothing is stored.
     */
    public void setIpAddress(OnboardingIpAddress onboardingIpAddress) {
        Timber.d("set ip address to %s for hostname: %s", onboardingIpAddress.ipAddress, onboardingIpAddress.hostname);
        ipAddress.onNext(onboardingIpAddress);
    }

    public void showAlarmFeedbackReasons(boolean show) {
        preferences.setShowAlarmFeedbackReasons(show);
        showAlarmFeedbackReasons.onNext(show);
    }

    /**
     * Only flips the in-memory flag; the token itself is not handled here.
     */
    public void saveClient() {
        Timber.d("saved firebase token");
        didSaveClient.onNext(true);
    }

    public void resetClient() {
        didSaveClient.onNext(false);
    }

    /**
     * Firebase in-app messages are suppressed while unauthenticated. Because the subject is
     * Publish-only, only current observers hear the change.
     */
    public void setAuthenticated(boolean authenticated) {
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(!authenticated);
        this.authenticated.onNext(authenticated);
    }

    /**
     * Pairing is completed by clearing the nonce and marking the device both paired and securely
     * paired.
     */
    public void completePairing(String deviceId) {
        removeDeviceNonce(deviceId);
    }

    public void setDeviceTemperature(String deviceId, TemperaturePacket temperaturePacket) {
        saveDeviceTemperature(deviceId, temperaturePacket);
    }

    public void setAlarmEnabled(boolean alarmEnabled) {
        preferences.setAlarmEnabled(alarmEnabled);
        isAlarmEnabled.onNext(alarmEnabled);
    }

    /**
     * Persists the settings and republishes them; see saveDeviceNotifications.
     */
    public void setDeviceNotifications(String deviceId, NotificationSettings settings) {
        Timber.tag(TAG).d("set device notifications %s %s", deviceId, settings);
        saveDeviceNotifications(deviceId, settings);
    }

    /**
     * Publishes the notification settings stored for the device, so observers of
     * notificationSettings() get them again. Nothing is published for an unknown device.
     */
    public void fetchNotificationSettings(String deviceId) {
        // The fields are copied into a new NotificationSettings before the Realm is closed, so the
        // published value does not depend on the closed instance.
        Realm realm = Realm.getDefaultInstance();
        Device device = realm.where(Device.class).equalTo("deviceId", deviceId).findFirst();
        if (device != null) {
            notificationSettings.onNext(new NotificationSettings(
                    device.realmGet$onMovement(),
                    device.realmGet$onNoMovement(),
                    device.realmGet$onSound(),
                    device.realmGet$onAsleepAwake(),
                    device.realmGet$onOffline(),
                    device.realmGet$alarmTone(),
                    device.realmGet$onAsleep(),
                    device.realmGet$onAwake()));
        }
        realm.close();
    }

    /**
     * Persisted asynchronously on writeScheduler, so this returns before the bytes are written.
     */
    public void setScreenshot(Screenshot screenshot) {
        saveScreenshot(screenshot);
    }

    public void setDeviceVideoQuality(String deviceId, int videoQuality) {
        saveDeviceVideoQuality(deviceId, videoQuality);
    }

    public void setDeviceIrMode(String deviceId, String irMode) {
        saveDeviceIrMode(deviceId, irMode);
    }

    public void setDeviceLed(String deviceId, String led) {
        saveDeviceLed(deviceId, led);
    }

    public void setDeviceBrightness(String deviceId, String brightness) {
        saveDeviceBrightness(deviceId, brightness);
    }

    /**
     * Preferences receive the raw value, null included, while the subject gets an all-null
     * Invitation in place of null.
     */
    public void setInvitation(Invitation invitation) {
        preferences().setInvitation(invitation);
        if (invitation != null) {
            invitationSubject.onNext(invitation);
        } else {
            invitationSubject.onNext(new Invitation(null, null, null));
        }
    }

    /**
     * Not persisted. As with invitations, null is replaced by an all-null value so the subject
     * always holds something.
     */
    public void setCarePlusDeepLink(CarePlusDeepLink carePlusDeepLink) {
        Timber.d("set care plus deep link: %s", carePlusDeepLink);
        if (carePlusDeepLink != null) {
            carePlusDeepLinkSubject.onNext(carePlusDeepLink);
        } else {
            carePlusDeepLinkSubject.onNext(new CarePlusDeepLink(null, null, null));
        }
    }

    public void bufferedAnalyticsTime(DateTime bufferedAnalyticsTime) {
        Timber.tag(TAG).d("set buffered analytics time to %s", bufferedAnalyticsTime);
        bufferedAnalyticsTimeSubject.onNext(bufferedAnalyticsTime);
    }

    public void analyticsTime(DateTime analyticsTime) {
        Timber.tag(TAG).d("set analytics time to %s", analyticsTime);
        analyticsTimeSubject.onNext(analyticsTime);
    }

    /**
     * The inner map for a device is created on first use, and a later call with the same keys
     * overwrites the entry. For example, ("d1", "week", r) gives {d1: {week: r}}.
     */
    public void setAnalyticsSummary(String deviceId, String analyticsDateType, AnalyticsSummaryResponse response) {
        Timber.tag(TAG).d("set analytics summary deviceId=%s date=%s", deviceId, analyticsDateType);
        if (analyticsSummaryMap.get(deviceId) == null) {
            analyticsSummaryMap.put(deviceId, new HashMap<>());
        }
        analyticsSummaryMap.get(deviceId).put(analyticsDateType, response);
    }

    /**
     * Same two-level caching as the summary map, kept separately for full analytics responses.
     */
    public void setAnalytics(String deviceId, String analyticsDateType, AnalyticsResponse response) {
        Timber.tag(TAG).d("set analytics deviceId=%s date=%s", deviceId, analyticsDateType);
        if (analyticsMap.get(deviceId) == null) {
            analyticsMap.put(deviceId, new HashMap<>());
        }
        analyticsMap.get(deviceId).put(analyticsDateType, response);
    }

    /**
     * These developer toggles are persisted to Preferences and then published.
     */
    public void setIPv6(boolean enabled) {
        preferences().setIPv6(enabled);
        ipv6Subject.onNext(enabled);
    }

    public void setFPS(boolean enabled) {
        preferences().setFPS(enabled);
        fpsSubject.onNext(enabled);
    }

    public void setNewUI(boolean enabled) {
        preferences().setNewUI(enabled);
        newUISubject.onNext(enabled);
    }

    public void setTestApi(boolean enabled) {
        preferences().setTestApi(enabled);
        testApiSubject.onNext(enabled);
    }

    public void setTestSignalServer(boolean enabled) {
        preferences().setTestSignalServer(enabled);
        testSignalServerSubject.onNext(enabled);
    }

    public void setLogFingerprints(boolean enabled) {
        preferences().setLogFingerprints(enabled);
        logFingerprintsSubject.onNext(enabled);
    }

    public void setRendezvous(String rendezvous) {
        preferences().setRendezvous(rendezvous);
        rendezvousSubject.onNext(rendezvous);
    }

    /**
     * Alarm actions are one-shot events; observers that subscribe later do not receive earlier
     * ones.
     */
    public void stopAlarm(AlarmData alarmData) {
        stopAlarmSubject.onNext(alarmData);
    }

    public void viewAlarm(AlarmData alarmData) {
        viewAlarmSubject.onNext(alarmData);
    }

    public void alarmFeedback(AlarmFeedbackResponse alarmFeedbackResponse) {
        alarmFeedbackSubject.onNext(alarmFeedbackResponse);
    }

    /**
     * Records in Preferences that alarms were synced and publishes true; nothing here sets it back
     * to false.
     */
    public void syncAlarms() {
        Timber.d("sync alarms");
        preferences().syncAlarms();
        didSyncAlarmsSubject.onNext(true);
    }

    /**
     * Connection status and fetch requests are forwarded as events only.
     */
    public void serviceConnected(boolean serviceConnected) {
        serviceConnectedSubject.onNext(serviceConnected);
    }

    public void startFetchDevices() {
        fetchDevicesSubject.onNext(true);
    }

    /**
     * The info-banner and infomercial flags below are each persisted and then published.
     */
    public void setHideForegroundAudioInfo(boolean hide) {
        preferences().setHideForegroundAudioInfo(hide);
        hideForegroundAudioInfoSubject.onNext(hide);
    }

    public void setHideBackgroundAudioInfo(boolean hide) {
        preferences().setHideBackgroundAudioInfo(hide);
        hideBackgroundAudioInfoSubject.onNext(hide);
    }

    public void setHideNoAudioInfo(boolean hide) {
        preferences().setHideNoAudioInfo(hide);
        hideNoAudioInfoSubject.onNext(hide);
    }

    public void setViewedInfomercial(boolean viewed) {
        preferences().setViewedInfomercial(viewed);
        viewedInfomercialSubject.onNext(viewed);
    }

    public void setHideInfomercialButton(boolean hide) {
        preferences().setHideInfomercialButton(hide);
        hideInfomercialButtonSubject.onNext(hide);
    }

    /**
     * Kept only in memory; the SSID is logged as well.
     */
    public void setLocalSsid(String ssid) {
        Timber.d("set local ssid: %s", ssid);
        localSsidSubject.onNext(ssid);
    }

    /**
     * A prompt is emitted only when no prompt is pending for the same device id. A different
     * device replaces the pending prompt and emits. Both DeviceUser values must carry a wrapper
     * with a non-null device, since their ids are read directly.
     */
    public void promptAccessCode(DeviceUser deviceUser) {
        if (pendingAccessCode != null && pendingAccessCode.deviceWrapper.device.realmGet$deviceId().equals(deviceUser.deviceWrapper.device.realmGet$deviceId())) {
            Timber.d("dialogs: already prompting for access code: %s", deviceUser.deviceWrapper.device.realmGet$deviceId());
        } else {
            Timber.d("dialogs: not already prompting for access code: %s", deviceUser.deviceWrapper.device.realmGet$deviceId());
            pendingAccessCode = deviceUser;
            promptAccessCodeSubject.onNext(deviceUser);
        }
    }

    /**
     * Same deduplication as access-code prompts, tracked separately in pendingRePair and cleared
     * by clearRePair.
     */
    public void promptRePair(DeviceUser deviceUser) {
        Timber.d("dialogs: prompt repair for %s", deviceUser.deviceWrapper.device.realmGet$deviceId());
        if (pendingRePair != null && pendingRePair.deviceWrapper.device.realmGet$deviceId().equals(deviceUser.deviceWrapper.device.realmGet$deviceId())) {
            Timber.d("dialogs: already prompting for repair: %s", deviceUser.deviceWrapper.device.realmGet$deviceId());
        } else {
            Timber.d("dialogs: not already prompting for repair: %s", deviceUser.deviceWrapper.device.realmGet$deviceId());
            pendingRePair = deviceUser;
            promptRePairSubject.onNext(deviceUser);
        }
    }

    public void displaySurvey(String display) {
        displaySurveySubject.onNext(display);
    }

    /**
     * The crib corners are stored on the device; see saveDeviceRoi.
     */
    public void setDeviceRoi(String deviceId, CribCorners cribCorners) {
        saveDeviceRoi(deviceId, cribCorners);
    }

    public void setDeviceOta(String deviceId, OtaUpdate update) {
        saveDeviceOta(deviceId, update);
    }

    /**
     * The boolean is stored as a byte on the device record; see saveDeviceOwner.
     */
    public void setDeviceOwner(String deviceId, boolean isOwner) {
        saveDeviceOwner(deviceId, isOwner);
    }

    public void setDeviceCapabilities(String deviceId, DeviceCapabilities deviceCapabilities) {
        saveDeviceCapabilities(deviceId, deviceCapabilities);
    }

    public void setDeviceAccess(String deviceId, String deviceAccess) {
        saveDeviceAccess(deviceId, deviceAccess);
    }

    /**
     * Always re-triggers device selection after writing, even when the value is unchanged.
     */
    public void setDeviceMaxActivityDays(String deviceId, int maxActivityDays) {
        saveDeviceMaxActivityDays(deviceId, maxActivityDays);
    }

    /**
     * Bottom-sheet state lives only in memory. The analytics tab set here decides what share and
     * save clicks report.
     */
    public void toggleMonitorBottomSheet(boolean expand) {
        monitorBottomSheetSubject.onNext(expand);
    }

    public void toggleAnalyticsBottomSheet(String tab) {
        analyticsBottomSheetSubject.onNext(tab);
    }

    public void setDeviceSensitivity(String deviceId, DeviceSensitivity sensitivity) {
        saveDeviceSensitivity(deviceId, sensitivity);
    }

    /**
     * Emits the current analytics tab on shareAnalytics through the pipeline set up in the
     * constructor.
     */
    public void clickShareAnalytics() {
        clickShareAnalyticsSubject.onNext(true);
    }

    public void clickSaveAnalytics() {
        clickSaveAnalyticsSubject.onNext(true);
    }

    /**
     * Updates the log permission cached in logsEnabled and copies three log settings into the
     * stored user.
     */
    public void setUserSettings(UserSettings settings) {
        saveUserSettings(settings);
    }

    /**
     * Lets "no current device" travel through RxJava streams, which reject null; subscribers check
     * device for null. Only code in this package can create one.
     */
    public static class DeviceWrapper {
        public final Device device;

        DeviceWrapper(Device device) {
            this.device = device;
        }
    }

    /**
     * Returns the pending prompt when it belongs to this device id, otherwise null. deviceId must
     * be non-null because equals is called on it.
     */
    public DeviceUser checkForAccessCode(String deviceId) {
        if (pendingAccessCode != null && deviceId.equals(pendingAccessCode.deviceWrapper.device.realmGet$deviceId())) {
            return pendingAccessCode;
        }
        return null;
    }

    /**
     * Must be called once a prompt is handled, or later prompts for the same device are
     * suppressed.
     */
    public void clearAccessCode() {
        pendingAccessCode = null;
    }

    public DeviceUser checkForRePair(String deviceId) {
        if (pendingRePair != null && deviceId.equals(pendingRePair.deviceWrapper.device.realmGet$deviceId())) {
            return pendingRePair;
        }
        return null;
    }

    public void clearRePair() {
        pendingRePair = null;
    }


    /**
     * The user subject is a BehaviorSubject, so a new subscriber immediately gets the last copied
     * user.
     */
    public Observable<User> currentUser() {
        return currentUser;
    }

    public Observable<List<Device>> devices() {
        return devices;
    }

    /**
     * Repeats are filtered here as well, so callers see each id change only once.
     */
    public Observable<String> currentDeviceId() {
        return currentDeviceId.distinctUntilChanged();
    }

    /**
     * Deduplicates with Device.compareTo, which differs from the default equality used inside the
     * constructor's settings pipeline.
     */
    public Observable<Device> currentDevice() {
        return currentDevice.distinctUntilChanged(((d1, d2) -> d1.compareTo(d2) == 0));
    }

    public Observable<List<DeviceActivity>> allDeviceActivity() {
        return allDeviceActivity;
    }

    public Observable<List<DeviceActivity>> movementDeviceActivity() {
        return movementDeviceActivity;
    }

    public Observable<List<DeviceActivity>> soundDeviceActivity() {
        return soundDeviceActivity;
    }

    public Observable<List<DeviceActivity>> noMovementDeviceActivity() {
        return noMovementDeviceActivity;
    }

    public Observable<List<DeviceActivity>> starredDeviceActivity() {
        return starredDeviceActivity;
    }

    public Observable<Integer> orientationChanged() {
        return orientationChanged;
    }

    public Observable<List<Float>> respirationMovement() {
        return respirationMovement;
    }

    public Observable<Integer> respirationRate() {
        return respirationRate;
    }

    public Observable<MonitorViewModel.RespirationStatus> respirationStatus() {
        return respirationStatus;
    }

    public Observable<Float> soundPeak() {
        return soundPeakSubject;
    }

    public Observable<Boolean> isPlaylistActive() {
        return isPlaylistActive;
    }

    public Observable<Boolean> isMuted() {
        return isMuted;
    }

    public Observable<Boolean> isBackgroundAudioEnabled() {
        return isBackgroundAudioEnabledSubject;
    }

    public Observable<Boolean> isTalking() {
        return isTalking;
    }

    public Observable<Boolean> isTrackingVitals() {
        return isTrackingVitals;
    }

    public Observable<Boolean> isUsingCelsius() {
        return isUsingCelsius;
    }

    public Observable<String> appTheme() {
        return appThemeSubject;
    }

    public Observable<OnboardingIpAddress> ipAddress() {
        return ipAddress;
    }

    public Observable<Boolean> showAlarmFeedbackReasons() {
        return showAlarmFeedbackReasons.distinctUntilChanged();
    }

    public Observable<Boolean> didSaveClient() {
        return didSaveClient;
    }

    public Observable<Boolean> isAuthenticated() {
        return authenticated;
    }

    public Observable<Boolean> isAlarmEnabled() {
        return isAlarmEnabled;
    }

    /**
     * May emit a wrapper with a null device; this is how observers learn that no device is
     * selected.
     */
    public Observable<DeviceWrapper> currentDeviceWrapper() {
        return currentDeviceWrapper;
    }

    public Observable<NotificationSettings> notificationSettings() {
        return notificationSettings;
    }

    public Observable<TemperaturePacket> temperature() {
        return temperature;
    }

    public Observable<Screenshot> screenshot() {
        return screenshotSubject;
    }

    public Observable<Integer> videoQuality() {
        return videoQuality;
    }

    public Observable<String> irMode() {
        return irModeSubject;
    }

    public Observable<String> led() {
        return ledSubject;
    }

    public Observable<String> brightness() {
        return brightnessSubject;
    }

    public Observable<Invitation> invitation() {
        return invitationSubject;
    }

    public Observable<CarePlusDeepLink> carePlusDeepLink() {
        return carePlusDeepLinkSubject;
    }

    public Observable<DateTime> bufferedAnalyticsTime() {
        return bufferedAnalyticsTimeSubject;
    }

    public Observable<DateTime> analyticsTime() {
        return analyticsTimeSubject;
    }

    public Observable<Boolean> ipv6() {
        return ipv6Subject;
    }

    public Observable<Boolean> fps() {
        return fpsSubject;
    }

    /**
     * Returns the subject itself rather than an Observable, so a caller can push values that never
     * reach Preferences.
     */
    public BehaviorSubject<Boolean> newUI() {
        return newUISubject;
    }

    public Observable<Boolean> testApi() {
        return testApiSubject;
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

    public Observable<Boolean> criticalUpdate() {
        return criticalUpdateSubject;
    }

    public Observable<OtaUpdate> otaUpdate() {
        return otaUpdateSubject;
    }

    public Observable<AlarmData> stopAlarm() {
        return stopAlarmSubject;
    }

    public Observable<AlarmData> viewAlarm() {
        return viewAlarmSubject;
    }

    public Observable<AlarmFeedbackResponse> alarmFeedback() {
        return alarmFeedbackSubject;
    }

    public Observable<Boolean> didSyncAlarms() {
        return didSyncAlarmsSubject;
    }

    public Observable<Boolean> serviceConnected() {
        return serviceConnectedSubject;
    }

    public Observable<Boolean> fetchDevices() {
        return fetchDevicesSubject;
    }

    public Observable<Boolean> hideForegroundAudioInfo() {
        return hideForegroundAudioInfoSubject;
    }

    public Observable<Boolean> hideBackgroundAudioInfo() {
        return hideBackgroundAudioInfoSubject;
    }

    public Observable<Boolean> hideNoAudioInfo() {
        return hideNoAudioInfoSubject;
    }

    public Observable<Boolean> viewedInfomercial() {
        return viewedInfomercialSubject;
    }

    public Observable<Boolean> hideInfomercialButton() {
        return hideInfomercialButtonSubject;
    }

    public Observable<String> localSsid() {
        return localSsidSubject;
    }

    public Observable<DeviceUser> promptAccessCode() {
        return promptAccessCodeSubject;
    }

    public Observable<DeviceUser> promptRePair() {
        return promptRePairSubject;
    }

    public Observable<String> displaySurvey() {
        return displaySurveySubject;
    }

    public Observable<Boolean> monitorBottomSheet() {
        return monitorBottomSheetSubject;
    }

    public Observable<String> analyticsBottomSheet() {
        return analyticsBottomSheetSubject;
    }

    public Observable<DeviceSensitivity> sensitivity() {
        return sensitivitySubject;
    }

    public Observable<String> shareAnalytics() {
        return shareAnalyticsSubject;
    }

    public Observable<String> saveAnalytics() {
        return saveAnalyticsSubject;
    }


    /**
     * An empty OptionalString here means no token has been set or it was cleared.
     */
    public Observable<OptionalString> cognitoToken() {
        return tokenSubject;
    }

    public String getCurrentUserId() {
        return preferences.getCurrentUserId();
    }

    public String getCurrentDeviceId() {
        return preferences.getCurrentDeviceId();
    }

    /**
     * Returns the last non-null device seen, or null if none has arrived yet.
     */
    public Device getCurrentDevice() {
        return currentDevice.getValue();
    }

    /** The stored device with that id, a live object, or null. */
    public Device getDevice(String deviceId) {
        // The result is a managed Realm object, so it can only be used on the calling thread and
        // reflects later writes.
        return Realm.getDefaultInstance().where(Device.class).equalTo("deviceId", deviceId).findFirst();
    }

    public String getEmail() {
        return preferences.getEmail();
    }

    public String getPassword() {
        return preferences.getPassword();
    }

    public String getToken() {
        return preferences.getToken();
    }

    public String getFingerprint(String deviceId) {
        return preferences.getFingerprint(deviceId);
    }

    public String getPublicKey(String deviceId) {
        return preferences.getPublicKey(deviceId);
    }

    public boolean getBackgroundAudioEnabled() {
        return preferences().isBackgroundAudioEnabled();
    }

    /**
     * Safe to unbox: the subject starts with false and is only ever given non-null booleans.
     */
    public boolean getTestApi() {
        return testApiSubject.getValue();
    }

    /**
     * Read by the logging in the device-selection pipeline and in saveDevice to decide whether
     * fingerprints are logged.
     */
    public boolean getLogFingerprints() {
        return logFingerprintsSubject.getValue();
    }

    /**
     * Reading also creates an empty inner map for an unseen device. The result is null when
     * nothing is cached for that date type.
     */
    public AnalyticsSummaryResponse getAnalyticsSummary(String deviceId, String analyticsDateType) {
        Timber.tag(TAG).d("get analytics summary deviceId=%s date=%s", deviceId, analyticsDateType);
        if (analyticsSummaryMap.get(deviceId) == null) {
            analyticsSummaryMap.put(deviceId, new HashMap<>());
        }
        return analyticsSummaryMap.get(deviceId).get(analyticsDateType);
    }

    public AnalyticsResponse getAnalytics(String deviceId, String analyticsDateType) {
        Timber.tag(TAG).d("get analytics deviceId=%s date=%s", deviceId, analyticsDateType);
        if (analyticsMap.get(deviceId) == null) {
            analyticsMap.put(deviceId, new HashMap<>());
        }
        return analyticsMap.get(deviceId).get(analyticsDateType);
    }

    /**
     * Reports the device's alarmTone field, and false when no device has that id.
     */
    public boolean getAlarmEnabledForDevice(String deviceId) {
        boolean alarm = false;
        Realm realm = Realm.getDefaultInstance();
        Device device = realm.where(Device.class).equalTo("deviceId", deviceId).findFirst();
        if (device != null) {
            alarm = device.realmGet$alarmTone();
        }
        realm.close();
        return alarm;
    }

    public Preferences preferences() {
        return preferences;
    }

    public boolean getLogsEnabled() {
        return logsEnabled;
    }

    /**
     * Gives false when there is no stored user or the user has no settings; otherwise returns the
     * enableLogPerm flag. Reads synchronously on the calling thread.
     */
    private boolean fetchLogsEnabled() {
        boolean enabled = false;
        Realm realm = Realm.getDefaultInstance();
        User user = realm.where(User.class).equalTo("userId", getCurrentUserId()).findFirst();
        if (user != null && user.realmGet$settings() != null) {
            enabled = user.realmGet$settings().realmGet$enableLogPerm();
        }
        realm.close();
        return enabled;
    }

    /**
     * The Realm instance is closed when the stream completes or is disposed. A live query normally
     * does not complete while observed, so the instance stays open for the subscription. Results are
     * copied out of Realm on the main thread so they can be used after close.
     */
    private Observable<User> getUser(String userId) {
        // The Realm opened here stays open for the life of the subscription and is closed by
        // doFinally below.
        Realm realm = Realm.getDefaultInstance();
        // findFirstAsync first yields an unloaded placeholder, which the isLoaded filter drops.
        // Later writes to the user make the query emit again, and each emission is copied into a
        // detached object.
        return realm.where(User.class).equalTo("userId", userId).findFirstAsync().asFlowable()
                .filter(User::isLoaded).toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .map(realm::copyFromRealm)
                .doFinally(realm::close)
                .unsubscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Merges the devices already stored for the user into the incoming object before upserting it,
     * so a user refresh keeps the device list. It then persists and publishes the id, which
     * restarts the user and device queries, and refreshes logsEnabled.
     */
    private void saveUser(User incomingUser) {
        Timber.d("MERGE: save user: %s", incomingUser.realmGet$userId());
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmTransaction -> {
            User realmUser = realmTransaction.where(User.class).equalTo("userId", incomingUser.realmGet$userId()).findFirst();
            // keep the devices already stored for this user
            RealmList<Device> devices = new RealmList<>();
            if (realmUser != null) {
                devices = realmUser.realmGet$devices();
            }
            // Stored devices are appended after any devices the incoming user already carries.
            incomingUser.realmGet$devices().addAll(devices);
            Timber.d("USER ROLES: %s", incomingUser.realmGet$roles());
            realmTransaction.copyToRealmOrUpdate(incomingUser);
        });
        realm.close();
        // The id is published only after the transaction has committed, so the queries it starts
        // find the stored record.
        preferences.setCurrentUserId(incomingUser.realmGet$userId());
        currentUserId.onNext(incomingUser.realmGet$userId());
        logsEnabled = fetchLogsEnabled();
    }

    private void saveUserSettings(UserSettings settings) {
        Timber.d("save user settings: %s", settings.realmGet$enableLogPerm());
        // The cache is updated before the write, and it still changes even when no stored user
        // exists.
        logsEnabled = settings.realmGet$enableLogPerm();

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmTransaction -> {
            // Only enableLog, enableLogPerm and sendLog are copied; the user's other settings keep
            // their stored values.
            String userId = getCurrentUserId();
            User realmUser = realmTransaction.where(User.class).equalTo("userId", userId).findFirst();
            if (realmUser != null) {
                realmUser.realmGet$settings().realmSet$enableLog(settings.realmGet$enableLog());
                realmUser.realmGet$settings().realmSet$enableLogPerm(settings.realmGet$enableLogPerm());
                realmUser.realmGet$settings().realmSet$sendLog(settings.realmGet$sendLog());
                realmTransaction.copyToRealmOrUpdate(realmUser);
            }
        });
        realm.close();
    }

    /**
     * Emits the user's devices sorted by subjectName as detached copies, once on load and again
     * after each change to that user. isValid drops emissions for a user object that has been
     * deleted. The Realm closes when switchMap moves to another user.
     */
    private Observable<List<Device>> getDevices(String userId) {
        Timber.d("get devices for user: %s", userId);
        Realm realm = Realm.getDefaultInstance();
        return realm.where(User.class)
                .equalTo("userId", userId)
                .findFirstAsync().asFlowable()
                .filter(user -> user.isLoaded() && user.isValid())
                .map(user -> {
                    return user.realmGet$devices().sort("subjectName");
                })
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .map(realm::copyFromRealm)
                .doFinally(realm::close);
    }

    /**
     * Replaces the current user's device list with the incoming list. Each incoming device is
     * first matched by id against the stored ones and takes selected values from its stored copy.
     * Nothing happens without a user id or a stored user. Incoming devices must have non-null ids,
     * because equals is called on them.
     */
    private void saveDevices(List<Device> devices) {
        Timber.d("MERGE: save devices: %s", devices.size());
        String currentUserId = getCurrentUserId();
        if (currentUserId != null) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(r -> {
                User realmUser = r.where(User.class).equalTo("userId", currentUserId).findFirst();
                if (realmUser != null) {
                    List<Device> realmDevices = realmUser.realmGet$devices();
                    for (Device device : devices) {
                        for (Device realmDevice : realmDevices) {
                            if (device.realmGet$deviceId().equals(realmDevice.realmGet$deviceId())) {
                                // These nullable fields are taken from storage only when the
                                // incoming value is null; a stored IP address, for example, is
                                // kept when the incoming device has none.
                                if (device.realmGet$ipAddress() == null) {
                                    device.realmSet$ipAddress(realmDevice.realmGet$ipAddress());
                                }
                                if (device.realmGet$hostname() == null) {
                                    device.realmSet$hostname(realmDevice.realmGet$hostname());
                                }
                                if (device.realmGet$fingerprint() == null) {
                                    device.realmSet$fingerprint(realmDevice.realmGet$fingerprint());
                                }
                                if (device.realmGet$nonce() == null) {
                                    device.realmSet$nonce(realmDevice.realmGet$nonce());
                                }
                                if (device.realmGet$subjectName() == null) {
                                    device.realmSet$subjectName(realmDevice.realmGet$subjectName());
                                }
                                if (device.realmGet$subjectGender() == null) {
                                    device.realmSet$subjectGender(realmDevice.realmGet$subjectGender());
                                }
                                if (device.realmGet$subjectDob() == null) {
                                    device.realmSet$subjectDob(realmDevice.realmGet$subjectDob());
                                }
                                // A flag is copied from storage only when the incoming one is
                                // false, so true wins either way. For example, incoming false with
                                // stored true gives true.
                                if (!device.realmGet$isPaired()) {
                                    device.realmSet$isPaired(realmDevice.realmGet$isPaired());
                                }
                                if (!device.realmGet$isPairedSecure()) {
                                    device.realmSet$isPairedSecure(realmDevice.realmGet$isPairedSecure());
                                }
                                // These fields are always taken from the stored copy. Other
                                // methods in this class write them (temperature, notifications,
                                // screenshot, rendezvous and capabilities), so a list refresh
                                // keeps those values.
                                device.realmSet$temperature(realmDevice.realmGet$temperature());
                                device.realmSet$humidity(realmDevice.realmGet$humidity());
                                device.realmSet$onMovement(realmDevice.realmGet$onMovement());
                                device.realmSet$onNoMovement(realmDevice.realmGet$onNoMovement());
                                device.realmSet$onSound(realmDevice.realmGet$onSound());
                                device.realmSet$onAsleepAwake(realmDevice.realmGet$onAsleepAwake());
                                device.realmSet$onOffline(realmDevice.realmGet$onOffline());
                                device.realmSet$alarmTone(realmDevice.realmGet$alarmTone());
                                device.realmSet$screenshot(realmDevice.realmGet$screenshot());
                                device.realmSet$rendCert(realmDevice.realmGet$rendCert());
                                device.realmSet$deviceVersion(realmDevice.realmGet$deviceVersion());
                                device.realmSet$pinchToZoom(realmDevice.realmGet$pinchToZoom());
                                device.realmSet$carePlus(realmDevice.realmGet$carePlus());
                                device.realmSet$irSensitivity(realmDevice.realmGet$irSensitivity());
                                device.realmSet$deviceLEDSlider(realmDevice.realmGet$deviceLEDSlider());
                                device.realmSet$soundSensitivity(realmDevice.realmGet$soundSensitivity());
                                device.realmSet$asleepSensitivity(realmDevice.realmGet$asleepSensitivity());
                                device.realmSet$awakeSensitivity(realmDevice.realmGet$awakeSensitivity());
                                device.realmSet$networkManagement(realmDevice.realmGet$networkManagement());
                                device.realmSet$ambientLightLevel(realmDevice.realmGet$ambientLightLevel());
                                device.realmSet$devicePositioning(realmDevice.realmGet$devicePositioning());
                                device.realmSet$infocenter(realmDevice.realmGet$infocenter());
                                device.realmSet$allowIpv6(realmDevice.realmGet$allowIpv6());
                                device.realmSet$analyticsShowAway(realmDevice.realmGet$analyticsShowAway());
                                device.realmSet$referrals(realmDevice.realmGet$referrals());
                                device.realmSet$ambientSoundLevel(realmDevice.realmGet$ambientSoundLevel());
                                device.realmSet$showRatings(realmDevice.realmGet$showRatings());
                                device.realmSet$useNACK(realmDevice.realmGet$useNACK());
                                device.realmSet$maxActivityDays(realmDevice.realmGet$maxActivityDays());
                                device.realmSet$deviceAccess(realmDevice.realmGet$deviceAccess());
                                device.realmSet$careplusEnvironment(realmDevice.realmGet$careplusEnvironment());
                                device.realmSet$historyDisplay(realmDevice.realmGet$historyDisplay());
                                device.realmSet$activityDisplay(realmDevice.realmGet$activityDisplay());
                                device.realmSet$vitalsDisplay(realmDevice.realmGet$vitalsDisplay());
                                device.realmSet$liveSleepDisplay(realmDevice.realmGet$liveSleepDisplay());
                                device.realmSet$careplusDisplay(realmDevice.realmGet$careplusDisplay());
                            }
                        }
                    }
                    // Clearing removes the list's references before the new list is added. Stored
                    // devices missing from the incoming list drop out of the user's list.
                    realmUser.realmGet$devices().clear();
                    Timber.d("add devices to user");
                    realmUser.realmGet$devices().addAll(devices);
                }
            });
            realm.close();
        }
    }

    /**
     * A device id the user does not have yet is appended as-is. For a known device, name, gender,
     * birth date, fingerprint and IP address are written only when non-null, while
     * subjectIsPremature and isPrimaryUser are always overwritten. The device then becomes the
     * current device.
     */
    private void saveDevice(Device incomingDevice) {
        if(getLogFingerprints()) {
            Timber.d("MERGE: save device name: %s fingerprint: %s", incomingDevice.realmGet$subjectName(), incomingDevice.realmGet$fingerprint());
        } else {
            Timber.d("MERGE: save device name: %s", incomingDevice.realmGet$subjectName());
        }
        String currentUserId = getCurrentUserId();
        if (currentUserId != null) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(r -> {
                User realmUser = r.where(User.class).equalTo("userId", currentUserId).findFirst();
                if (realmUser != null) {
                    Device realmDevice = realmUser.realmGet$devices().where()
                            .equalTo("deviceId", incomingDevice.realmGet$deviceId())
                            .findFirst();
                    if (realmDevice == null) {
                        realmUser.realmGet$devices().add(incomingDevice);
                    } else {
                        if (incomingDevice.realmGet$subjectName() != null) {
                            realmDevice.realmSet$subjectName(incomingDevice.realmGet$subjectName());
                            Timber.tag("baby").d("saving subjectName: %s", realmDevice.realmGet$subjectName());
                        } else {
                            Timber.tag("baby").d("no baby name!!!");
                        }

                        if (incomingDevice.realmGet$subjectGender() != null) {
                            realmDevice.realmSet$subjectGender(incomingDevice.realmGet$subjectGender());
                        }

                        if (incomingDevice.realmGet$subjectDob() != null) {
                            realmDevice.realmSet$subjectDob(incomingDevice.realmGet$subjectDob());
                        }

                        realmDevice.realmSet$subjectIsPremature(incomingDevice.realmGet$subjectIsPremature());

                        if (incomingDevice.realmGet$fingerprint() != null) {
                            realmDevice.realmSet$fingerprint(incomingDevice.realmGet$fingerprint());
                        }

                        if (incomingDevice.realmGet$ipAddress() != null) {
                            realmDevice.realmSet$ipAddress(incomingDevice.realmGet$ipAddress());
                        }

                        realmDevice.realmSet$isPrimaryUser(incomingDevice.realmGet$isPrimaryUser());
                    }
                }
            });
            realm.close();

            // Runs after the Realm is closed, so the device-selection pipeline sees the committed
            // write.
            setCurrentDeviceId(incomingDevice.realmGet$deviceId());
        }
    }

    /**
     * Removes only the user's reference to the device. The current device id is left as it is.
     */
    private void removeDeviceFromStore(String deviceId) {
        String currentUserId = getCurrentUserId();
        if (currentUserId != null) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(r -> {
                User realmUser = r.where(User.class).equalTo("userId", currentUserId).findFirst();
                if (realmUser != null) {
                    Device realmDevice = realmUser.realmGet$devices().where().equalTo("deviceId", deviceId).findFirst();
                    if (realmDevice != null) {
                        realmUser.realmGet$devices().remove(realmDevice);
                    }
                }
            });
            realm.close();
        }
    }

    /**
     * Applies to any stored device with that id, whichever user holds it.
     */
    private void removeDeviceNonce(String deviceId) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmTransaction -> {
            Device realmDevice = realmTransaction.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                realmDevice.realmSet$nonce(null);
                realmDevice.realmSet$isPaired(true);
                realmDevice.realmSet$isPairedSecure(true);
            }
        });
        realm.close();
    }

    /**
     * The host event is published even when no stored device matches, so the wrapper is still
     * re-checked.
     */
    private void saveDeviceHost(DeviceHost host) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", host.deviceId).findFirst();
            if (realmDevice != null) {
                realmDevice.realmSet$ipAddress(host.ipAddress);
            }
        });
        realm.close();
        deviceHostChanged.onNext(host);
    }

    /**
     * The packet is published even if the device is unknown, so observers see the latest reading
     * regardless.
     */
    private void saveDeviceTemperature(String deviceId, TemperaturePacket temperaturePacket) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                realmDevice.realmSet$temperature(temperaturePacket.temperature);
                realmDevice.realmSet$humidity(temperaturePacket.humidity);
            }
        });
        realm.close();
        temperature.onNext(temperaturePacket);
    }

    /**
     * Published after the write, also when no device with that id is stored.
     */
    private void saveDeviceNotifications(String deviceId, NotificationSettings settings) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                realmDevice.realmSet$onMovement(settings.onMovement);
                realmDevice.realmSet$onNoMovement(settings.onNoMovement);
                realmDevice.realmSet$onSound(settings.onSound);
                realmDevice.realmSet$onAsleepAwake(settings.onAsleepAwake);
                realmDevice.realmSet$onOffline(settings.onOffline);
                realmDevice.realmSet$alarmTone(settings.alarmTone);
                realmDevice.realmSet$onAsleep(settings.onAsleep);
                realmDevice.realmSet$onAwake(settings.onAwake);
            }
        });
        realm.close();
        notificationSettings.onNext(settings);
    }

    private void saveScreenshot(Screenshot screenshot) {
        // Without a device id or bitmap the call does nothing. PNG compression and the Realm write
        // run on writeScheduler, and the Realm is opened inside that task because a Realm instance
        // belongs to the thread that opened it.
        if (screenshot.deviceId != null && screenshot.bitmap != null) {
            Single.create((SingleOnSubscribe<byte[]>) emitter -> {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                screenshot.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] bytes = stream.toByteArray();
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(r -> {
                    Device realmDevice = r.where(Device.class).equalTo("deviceId", screenshot.deviceId).findFirst();
                    if (realmDevice != null) {
                        realmDevice.realmSet$screenshot(bytes);
                    }
                });
                realm.close();
            }).subscribeOn(writeScheduler).subscribe();
        }
    }

    /**
     * A null id returns early and publishes nothing; otherwise the value is published even when no
     * device matches.
     */
    private void saveDeviceVideoQuality(String deviceId, int videoQuality) {
        if (deviceId == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                realmDevice.realmSet$videoQuality(videoQuality);
            }
        });
        realm.close();
        this.videoQuality.onNext(videoQuality);
    }

    private void saveDeviceIrMode(String deviceId, String irMode) {
        if (deviceId != null && irMode != null) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(r -> {
                Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
                if (realmDevice != null) {
                    // The stored mode is lowercased, but the subject receives the caller's
                    // spelling; for example, "Auto" is stored as "auto" and published as "Auto".
                    realmDevice.realmSet$irMode(irMode.toLowerCase());
                }
            });
            realm.close();
            irModeSubject.onNext(irMode);
        }
    }

    /**
     * Requires both a device id and a non-null value; otherwise nothing is stored or published.
     */
    private void saveDeviceLed(String deviceId, String led) {
        if (deviceId != null && led != null) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(r -> {
                Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
                if (realmDevice != null) {
                    realmDevice.realmSet$led(led);
                }
            });
            realm.close();
            ledSubject.onNext(led);
        }
    }

    /**
     * Same guard as the LED setter; the value is stored in the device's ledBrightness field.
     */
    private void saveDeviceBrightness(String deviceId, String brightness) {
        if (deviceId != null && brightness != null) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(r -> {
                Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
                if (realmDevice != null) {
                    realmDevice.realmSet$ledBrightness(brightness);
                }
            });
            realm.close();
            brightnessSubject.onNext(brightness);
        }
    }

    private void saveDeviceRendezvous(String deviceId, String rendezvous) {
        Timber.d("save device: %s rend: %s", deviceId, rendezvous);
        if (deviceId == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                // The rendezvous value is stored in the device's rendCert field, which saveDevices
                // carries over on list refreshes.
                realmDevice.realmSet$rendCert(rendezvous);
            }
        });
        realm.close();
    }

    /**
     * All eight corner coordinates are written, then correctEmptyRoi runs on the device, and only
     * then is cornersValid set from the input. cribCorners and its four corners must be non-null
     * when the device exists.
     */
    private void saveDeviceRoi(String deviceId, CribCorners cribCorners) {
        if (deviceId == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                realmDevice.realmSet$corner1x(cribCorners.corner1.x);
                realmDevice.realmSet$corner1y(cribCorners.corner1.y);
                realmDevice.realmSet$corner2x(cribCorners.corner2.x);
                realmDevice.realmSet$corner2y(cribCorners.corner2.y);
                realmDevice.realmSet$corner3x(cribCorners.corner3.x);
                realmDevice.realmSet$corner3y(cribCorners.corner3.y);
                realmDevice.realmSet$corner4x(cribCorners.corner4.x);
                realmDevice.realmSet$corner4y(cribCorners.corner4.y);
                realmDevice.correctEmptyRoi();
                realmDevice.realmSet$cornersValid(cribCorners.valid);
            }
        });
        realm.close();
    }

    /**
     * Only the update type and duration are stored; nothing is published here.
     */
    private void saveDeviceOta(String deviceId, OtaUpdate otaUpdate) {
        if (deviceId == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                Timber.d("found device, and saving ota type: %s duration: %s", otaUpdate.updateType, otaUpdate.updateDuration);
                realmDevice.realmSet$otaUpdateType(otaUpdate.updateType);
                realmDevice.realmSet$otaUpdateDuration(otaUpdate.updateDuration);
            }
        });
        realm.close();
    }

    private void saveDeviceOwner(String deviceId, boolean isOwner) {
        if (deviceId == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                // Owners are stored as byte 1 and everyone else as 0.
                realmDevice.realmSet$isPrimaryUser(isOwner ? (byte) 1 : 0);
            }
        });
        realm.close();
    }

    /**
     * Overwrites every capability field. Because a lambda cannot assign an outer local, the
     * AtomicBoolean records whether carePlus changed, and deviceChanged fires only then to re-run
     * device selection. deviceCapabilities must be non-null, since it is logged before the id
     * check.
     */
    private void saveDeviceCapabilities(String deviceId, DeviceCapabilities deviceCapabilities) {
        Timber.d("MERGE: save careplus: %s", deviceCapabilities.carePlus);
        if (deviceId == null) {
            return;
        }
        AtomicBoolean carePlusChanged = new AtomicBoolean(false);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                realmDevice.realmSet$deviceVersion(deviceCapabilities.deviceVersion);
                realmDevice.realmSet$pinchToZoom(deviceCapabilities.pinchToZoom);
                if(realmDevice.realmGet$carePlus() != deviceCapabilities.carePlus) {
                    carePlusChanged.set(true);
                }
                realmDevice.realmSet$carePlus(deviceCapabilities.carePlus);
                realmDevice.realmSet$irSensitivity(deviceCapabilities.irSensitivity);
                realmDevice.realmSet$deviceLEDSlider(deviceCapabilities.deviceLEDSlider);
                realmDevice.realmSet$soundSensitivity(deviceCapabilities.soundSensitivity);
                realmDevice.realmSet$asleepSensitivity(deviceCapabilities.asleepSensitivity);
                realmDevice.realmSet$awakeSensitivity(deviceCapabilities.awakeSensitivity);
                realmDevice.realmSet$networkManagement(deviceCapabilities.networkManagement);
                realmDevice.realmSet$ambientLightLevel(deviceCapabilities.ambientLightLevel);
                realmDevice.realmSet$devicePositioning(deviceCapabilities.devicePositioning);
                realmDevice.realmSet$infocenter(deviceCapabilities.infocenter);
                realmDevice.realmSet$allowIpv6(deviceCapabilities.allowIpv6);
                realmDevice.realmSet$analyticsShowAway(deviceCapabilities.analyticsShowAway);
                realmDevice.realmSet$referrals(deviceCapabilities.referrals);
                realmDevice.realmSet$ambientSoundLevel(deviceCapabilities.ambientSoundLevel);
                realmDevice.realmSet$showRatings(deviceCapabilities.showRatings);
                realmDevice.realmSet$useNACK(deviceCapabilities.useNACK);
                realmDevice.realmSet$maxActivityDays(deviceCapabilities.maxActivityDays);
                realmDevice.realmSet$deviceAccess(deviceCapabilities.deviceAccess);
                realmDevice.realmSet$careplusEnvironment(deviceCapabilities.careplusEnvironment);
                realmDevice.realmSet$historyDisplay(deviceCapabilities.historyDisplay);
                realmDevice.realmSet$activityDisplay(deviceCapabilities.activityDisplay);
                realmDevice.realmSet$vitalsDisplay(deviceCapabilities.vitalsDisplay);
                realmDevice.realmSet$liveSleepDisplay(deviceCapabilities.liveSleepDisplay);
                realmDevice.realmSet$careplusDisplay(deviceCapabilities.careplusDisplay);
            }
        });
        realm.close();
        if(carePlusChanged.get()) {
            Timber.d("MERGE: mark device changed from save care plus");
            deviceChanged.onNext(true);
        }
    }

    private void saveDeviceAccess(String deviceId, String deviceAccess) {
        if (deviceId == null) {
            return;
        }
        AtomicBoolean deviceAccessChanged = new AtomicBoolean(false);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                // A change is flagged only for a non-null value that differs from the stored one.
                // Null is still written but does not flag a change.
                if (deviceAccess != null && !deviceAccess.equals(realmDevice.realmGet$deviceAccess())) {
                    deviceAccessChanged.set(true);
                }
                realmDevice.realmSet$deviceAccess(deviceAccess);
            }
        });
        realm.close();
        if (deviceAccessChanged.get()) {
            Timber.d("MERGE: mark device changed from save device access");
            deviceChanged.onNext(true);
        }
    }

    private void saveDeviceMaxActivityDays(String deviceId, int maxActivityDays) {
        if (deviceId == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                realmDevice.realmSet$maxActivityDays(maxActivityDays);
            }
        });
        realm.close();
        Timber.d("MERGE: mark device changed from save device max activity days");
        // Fires on every call, even when the value is unchanged or the device is missing.
        deviceChanged.onNext(true);
    }

    /**
     * Three sensitivity values are stored, and the object is published even when no device
     * matches.
     */
    private void saveDeviceSensitivity(String deviceId, DeviceSensitivity sensitivity) {
        if (deviceId == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Device realmDevice = r.where(Device.class).equalTo("deviceId", deviceId).findFirst();
            if (realmDevice != null) {
                realmDevice.realmSet$soundSensitivityValue(sensitivity.sound);
                realmDevice.realmSet$asleepSensitivityValue(sensitivity.sleepTime);
                realmDevice.realmSet$awakeSensitivityValue(sensitivity.wakeTime);
            }
        });
        realm.close();
        sensitivitySubject.onNext(sensitivity);
    }

    /**
     * An address found during onboarding, published through setIpAddress and never persisted.
     */
    public static class OnboardingIpAddress {
        public final String hostname;
        public final String ipAddress;

        public OnboardingIpAddress(String hostname, String ipAddress) {
            this.hostname = hostname;
            this.ipAddress = ipAddress;
        }
    }

    /**
     * The constructor takes the IP address first and the device id second, the reverse of the
     * field order. The fields are readable only inside this package.
     */
    public static class DeviceHost {
        final String deviceId;
        final String ipAddress;

        public DeviceHost(String ipAddress, String deviceId) {
            this.deviceId = deviceId;
            this.ipAddress = ipAddress;
        }
    }

    public boolean isAppForeground() {
        return appForeground;
    }

    /**
     * Setting this notifies no one; callers must read isAppForeground when they need the value.
     */
    public void setAppForeground(boolean appForeground) {
        this.appForeground = appForeground;
    }
}
