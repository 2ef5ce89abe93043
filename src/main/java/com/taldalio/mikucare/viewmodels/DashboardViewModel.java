/*
 * View model behind the dashboard screen. Its public methods turn UI actions (tab clicks, drawer
 * rows, toggles, alarm dismissals, survey answers) into subject emissions. The constructor wires
 * those subjects to the repository, the HTTP client, the peer connection client and the two alarm
 * services through RxJava chains, and registers each disposable with addDisposable.
 * BehaviorSubjects hold derived state that the screen reads through the getters, while
 * PublishSubjects carry one-off events such as navigation and dialogs. isDeviceDetailEnabled, set
 * by onResume and onPause, gates device-detail navigation and the access-code and re-pair checks.
 * observePeerConnection runs once at the end of the constructor and again each time the repository
 * reports the service as connected.
 */
package com.taldalio.mikucare.viewmodels;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Pair;
import android.view.MenuItem;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.fcm.MikuAlarmService;
import com.taldalio.mikucare.fcm.MikuCarePlusService;
import com.taldalio.mikucare.models.AlarmData;
import com.taldalio.mikucare.models.CarePlusAlarmData;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceDetails;
import com.taldalio.mikucare.models.NotificationSettings;
import com.taldalio.mikucare.models.OtaUpdate;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.services.requests.AlarmFeedbackRequest;
import com.taldalio.mikucare.services.requests.ClientRequest;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.services.requests.SubmitSurveyRequest;
import com.taldalio.mikucare.services.responses.AlarmFeedbackReason;
import com.taldalio.mikucare.services.responses.SuccessResponse;
import com.taldalio.mikucare.ui.adapters.AccountDrawerAdapter;
import com.taldalio.mikucare.ui.adapters.data.AccountDrawerData;
import com.taldalio.mikucare.viewmodels.data.DeviceUser;
import com.taldalio.mikucare.viewmodels.data.DeviceUserCode;
import com.taldalio.mikucare.viewmodels.data.Invitation;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Acts as the account drawer adapter's delegate, so profile, device, add-device and drawer-row
 * taps arrive here as method calls that feed the subjects below.
 */
public class DashboardViewModel extends MikuViewModel implements AccountDrawerAdapter.Delegate {


    private static final String TAG = "DashboardViewModel";

	/**
	 * Pairs an active alarm with the id of whichever device was current when the alarm was
	 * processed, read from currentDevice in the constructor, and not with the alarm's own device
	 * id.
	 */
	public static class DeviceAlarmData {
		public final String deviceId;
		public final AlarmData alarmData;

		DeviceAlarmData(String deviceId, AlarmData alarmData) {
			this.deviceId = deviceId;
			this.alarmData = alarmData;
		}
	}

    /**
     * Care+ counterpart of DeviceAlarmData: the device id comes from currentDevice at processing
     * time, not from the alarm itself.
     */
    public static class DeviceCarePlusAlarmData {
        public final String deviceId;
        public final CarePlusAlarmData alarmData;

        DeviceCarePlusAlarmData(String deviceId, CarePlusAlarmData alarmData) {
            this.deviceId = deviceId;
            this.alarmData = alarmData;
        }
    }

	/**
	 * Carries the dismissed alarm together with the server's list of feedback reasons, so the
	 * screen can offer those reasons for that alarm.
	 */
	public static class DeviceAlarmFeedbackReasons {
		public final AlarmData alarmData;
		public final List<AlarmFeedbackReason> alarmFeedbackReasons;

		DeviceAlarmFeedbackReasons(AlarmData alarmData, List<AlarmFeedbackReason> alarmFeedbackReasons) {
			this.alarmData = alarmData;
			this.alarmFeedbackReasons = alarmFeedbackReasons;
		}
	}

    /**
     * Starts false and follows the carePlus flag of each new current device.
     */
    private final BehaviorSubject<Boolean> showCarePlusSubject = BehaviorSubject.createDefault(false);
	/**
	 * True only while the user is an admin and the repository's newUI flag is on; it also feeds
	 * the historical-tab decision.
	 */
	private final BehaviorSubject<Boolean> useNewUISubject = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> useHistoricalTabSubject = BehaviorSubject.createDefault(false);
	/**
	 * Has no initial value, and null devices are filtered out before they reach it, so chains that
	 * call firstOrError or withLatestFrom on it wait or drop events until a device has been seen.
	 */
	private final BehaviorSubject<Device> currentDevice = BehaviorSubject.create();

    private final PublishSubject<Boolean> signedOut = PublishSubject.create();
    private final PublishSubject<Boolean> fetchUser = PublishSubject.create();
    private final BehaviorSubject<User> user = BehaviorSubject.create();
    private final BehaviorSubject<List<Device>> devices = BehaviorSubject.create();
    private final PublishSubject<Boolean> addDevice = PublishSubject.create();
    private final PublishSubject<User> startProfileActivity = PublishSubject.create();
    private final BehaviorSubject<List<String>> deviceNames = BehaviorSubject.create();
    private final PublishSubject<Integer> selectDevice = PublishSubject.create();
    /**
     * Holds the position of the repository's current device id within the repository's device
     * list; ids that are not in the list never reach it.
     */
    private final BehaviorSubject<Integer> deviceIndexChanged = BehaviorSubject.create();
    private final PublishSubject<Device> deviceClicked = PublishSubject.create();
    /**
     * Set true by onResume and false by onPause or by a device-detail launch. With no initial
     * value, the combineLatest chains that use it stay idle until the first onResume.
     */
    private final BehaviorSubject<Boolean> isDeviceDetailEnabled = BehaviorSubject.create();
    private final PublishSubject<Device> startDeviceDetailActivity = PublishSubject.create();
    private final PublishSubject<Integer> orientationChanged = PublishSubject.create();
    private final PublishSubject<Boolean> openHelp = PublishSubject.create();
	private final PublishSubject<DeviceAlarmFeedbackReasons> alarmFeedbackReasons = PublishSubject.create();
    private final PublishSubject<DeviceUser> promptAccessCode = PublishSubject.create();
    private final PublishSubject<DeviceUser> promptRepair = PublishSubject.create();
    private final PublishSubject<DeviceUserCode> sendAccessCode = PublishSubject.create();
    private final PublishSubject<Integer> clickedTab = PublishSubject.create();
    private final PublishSubject<Boolean> logoutSubject = PublishSubject.create();
    private final PublishSubject<Boolean> spinnerSubject = PublishSubject.create();
    /**
     * Gets the FCM token, or an empty string when fetching it fails, so the client registration
     * chain still receives a token value.
     */
    private final BehaviorSubject<String> firebaseTokenSubject = BehaviorSubject.create();
    private final PublishSubject<Device> soundAlarm = PublishSubject.create();
    /**
     * A BehaviorSubject, so a screen that subscribes after an alarm arrived still receives the
     * last active alarm.
     */
    private final BehaviorSubject<DeviceAlarmData> deviceAlarmDataSubject = BehaviorSubject.create();
    private final BehaviorSubject<DeviceCarePlusAlarmData> deviceCarePlusAlarmDataSubject = BehaviorSubject.create();
    private final PublishSubject<String> changeDeviceSubject = PublishSubject.create();
    private final PublishSubject<Boolean> showMonitorTabSubject = PublishSubject.create();
    private final PublishSubject<Boolean> showCarePlusTabSubject = PublishSubject.create();
    private final PublishSubject<Boolean> checkAlarmSubject = PublishSubject.create();
    private final PublishSubject<String> verifyPhoneNumberSubject = PublishSubject.create();
    private final BehaviorSubject<String> hostnameSubject = BehaviorSubject.create();
    private final PublishSubject<NsdServiceInfo> serviceSubject = PublishSubject.create();
    private final PublishSubject<Boolean> earnRewardsSubject = PublishSubject.create();
    private final PublishSubject<Boolean> fetchDevices = PublishSubject.create();
    /**
     * Holds "locked", "on" or "off"; locked takes priority over the tracking state.
     */
    private final BehaviorSubject<String> vitalsSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> toggleVitalsSubject = PublishSubject.create();
    /**
     * Same three values as vitalsSubject, driven by the alarmTone setting instead of vitals
     * tracking.
     */
    private final BehaviorSubject<String> alarmsSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> toggleAlarmsSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> musicSubject = BehaviorSubject.create();
    /**
     * Receives values only from the peer connection status stream, and toggleStandby reads its
     * latest value.
     */
    private final BehaviorSubject<Boolean> standbySubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> toggleStandbySubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> showReferralsSubject = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> showBottomNavigationSubject = BehaviorSubject.createDefault(true);
    /**
     * Defaults to "full" so the bottom navigation shows until a device reports limited access.
     */
    private final BehaviorSubject<String> deviceAccessSubject = BehaviorSubject.createDefault("full");
    private final PublishSubject<String> showHealthSurveySubject = PublishSubject.create();
    private final PublishSubject<SubmitSurveyRequest> healthSurveyInitialResponseSubject = PublishSubject.create();
    private final PublishSubject<SubmitSurveyRequest> startSelectHealthIssuesActivitySubject = PublishSubject.create();
    /**
     * True when the current device's vitalsDisplay equals "vitalsLocked"; both the vitals and the
     * alarms labels then show "locked".
     */
    private final BehaviorSubject<Boolean> vitalsLockedSubject = BehaviorSubject.create();

    /**
     * Runs the local sign-out steps when the logout request fails, then returns Single.never().
     * The logout chain's success handler therefore does not run for that attempt, and the
     * analytics logout is skipped.
     */
    private final ErrorHandlerFunction<SuccessResponse> logoutErrorFunction = new ErrorHandlerFunction<SuccessResponse>() {
        @Override
        public SingleSource<SuccessResponse> apply(Throwable t) {
            handleLogoutError(t);
            return Single.never();
        }
    };

    /**
     * Each call makes the constructor's chain request the profile from client.me.
     */
    public void fetchUser() {
        fetchUser.onNext(true);
    }

    /**
     * The index is resolved against the latest repository device list, so it must lie within that
     * list.
     */
    public void selectDevice(int index) {
        selectDevice.onNext(index);
    }

    /**
     * Routed through changeDeviceSubject, which stores the id as the repository's current device.
     */
    public void changeDevice(String deviceId) {
        Timber.d("ALARM CHANGE DEVICE: %s", deviceId);
        changeDeviceSubject.onNext(deviceId);
    }

    /**
     * The showAlarmFeedbackReasons preference is read once per dismissal because of take(1).
     * Reasons are fetched only when it is true, and the result is emitted with the dismissed
     * alarm.
     */
    public void dismissAlarm(AlarmData alarmData) {
        Timber.tag(TAG).d("dismiss alarm: %s", alarmData.getEventId());
        MikuAlarmService.consumeAlarm();
        // While the preference is on, the user is asked why the alarm went off.
        addDisposable(repository.showAlarmFeedbackReasons().take(1)
            .filter(show -> show)
            .flatMapSingle(show -> client.getFeedbackReasons().onErrorResumeNext(new ErrorHandlerFunction<>()))
            .subscribe(response -> alarmFeedbackReasons.onNext(new DeviceAlarmFeedbackReasons(alarmData, response.getAlarmFeedbackReasons()))));
    }

    /**
     * Logs the reason text to analytics, then sends the numeric reason id, converted to a string,
     * as feedback for the alarm's own device.
     */
    public void selectAlarmFeedbackReason(AlarmData alarmData, AlarmFeedbackReason reason) {
        MikuAlarmService.consumeAlarm();
        Map<String, String> params = new HashMap<>();
        params.put("reason", reason.getReason());
        application.analytics().logEvent("Alarm_Reason", params);
        addDisposable(client.sendAlarmFeedback(alarmData.getDeviceId(), new AlarmFeedbackRequest(String.valueOf(reason.getReasonId())))
            .onErrorResumeNext(new ErrorHandlerFunction<>())
            .subscribe((response) -> {
                Timber.d(response);
            })
        );
    }

    @Override
    public void deviceClicked(Device device) {
        deviceClicked.onNext(device);
    }

    @Override
    public void addDeviceClicked() {
        addDevice.onNext(true);
    }

    /**
     * While the dashboard listens for alarms, both services are told not to raise notifications;
     * onUnsubscribeFromAlarm turns them back on.
     */
    public void onSubscribeToAlarm() {
		Timber.d("on subscribe to alarm");
        MikuAlarmService.setNeedNotification(false);
        MikuCarePlusService.setNeedNotification(false);
        checkAlarmSubject.onNext(true);
    }

	public void onUnsubscribeFromAlarm() {
        Timber.d("on unsubscribe from alarm");
        MikuAlarmService.setNeedNotification(true);
        MikuCarePlusService.setNeedNotification(true);
    }

    /**
     * Re-enables device-detail navigation and triggers the resume-time chains: client reset,
     * access checks and device access.
     */
    public void onResume() {
        isDeviceDetailEnabled.onNext(true);
    }

    /**
     * Blocks device-detail navigation and access checks while the screen is paused.
     */
    public void onPause() {
        isDeviceDetailEnabled.onNext(false);
    }

    /**
     * Bundles the user and the entered code; the constructor forwards it to the peer connection
     * service only if one exists.
     */
    public void sendAccessCode(DeviceUser deviceUser, String code) {
        sendAccessCode.onNext(new DeviceUserCode(deviceUser, code));
    }

    /**
     * Each known tab id logs its own analytics event. Every id, including unknown ones, is still
     * emitted on clickedTab.
     */
    public void clickTab(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.dashboard_monitor) {
            application.analytics().logEvent("Monitor_Button");
        } else if (itemId == R.id.dashboard_analytics) {
            application.analytics().logEvent("Analytics_Button");
        } else if (itemId == R.id.dashboard_care) {
            application.analytics().logEvent("Care_Plus_Button");
        } else if (itemId == R.id.dashboard_activity) {
            application.analytics().logEvent("Activity_Button");
        } else if (itemId == R.id.dashboard_settings) {
            application.analytics().logEvent("Settings_Button");
        }
        clickedTab.onNext(itemId);
    }

    public Observable<Boolean> monitorBottomSheet() {
        return repository.monitorBottomSheet();
    }

    public Observable<String> analyticsBottomSheet() {
        return repository.analyticsBottomSheet();
    }

    public void setDeviceService(NsdServiceInfo service) {
        serviceSubject.onNext(service);
    }

    /**
     * Stores the Wi-Fi name in the repository; nothing else in this class reacts to it.
     */
    public void changeConnection(String ssid) {
        Timber.d("change ssid to %s", ssid);
        repository.setLocalSsid(ssid);
    }

    public void toggleMonitorBottomSheet(boolean peek) {
        repository.toggleMonitorBottomSheet(peek);
    }

    public void toggleAnalyticsBottomSheet(String state) {
        repository.toggleAnalyticsBottomSheet(state);
    }

    /**
     * Emits only a tick. The constructor computes the new value as the inverse of the repository's
     * latest tracking state.
     */
    public void toggleVitals() {
        toggleVitalsSubject.onNext(true);
    }

    /**
     * Tick only. The constructor flips alarmTone in the latest notification settings and sends the
     * result to the server.
     */
    public void toggleAlarms() {
        toggleAlarmsSubject.onNext(true);
    }

    /**
     * Tick only. The constructor requests the inverse of the latest standby state from the peer
     * connection.
     */
    public void toggleStandby() {
        toggleStandbySubject.onNext(true);
    }

    public void shareAnalytics() {
        repository.clickShareAnalytics();
    }

    public void saveAnalytics() {
        repository.clickSaveAnalytics();
    }

    /**
     * Logs the answer, then builds a survey request for the device. The constructor sends a "yes"
     * answer to the health-issue selection screen and submits any other answer straight away with
     * the user id.
     */
    public void healthSurveyInitialResponse(String deviceId, String initialResponse) {
        Map<String, String> params = new HashMap<>();
        params.put("type", initialResponse);
        application.analytics().logEvent("health_survey_popup_button", params);

        SubmitSurveyRequest request = new SubmitSurveyRequest();
        request.deviceId = deviceId;
        request.initialResponse = initialResponse;
        healthSurveyInitialResponseSubject.onNext(request);
    }

    public Observable<Boolean> signedOut() {
        return signedOut;
    }

    public Observable<User> user() {
        return user;
    }

    public Observable<List<Device>> devices() {
        return devices;
    }

    public Observable<Boolean> addDevice() {
		return addDevice;
	}

    public Observable<User> startProfileActivity() {
    	return startProfileActivity;
	}

    public Observable<List<String>> deviceNames() {
        return deviceNames;
    }

    public Observable<Integer> deviceIndexChanged() {
        return deviceIndexChanged;
    }

    public Observable<Device> startDeviceDetailActivity() {
    	return startDeviceDetailActivity;
	}

	public Observable<Integer> orientationChanged() {
		return orientationChanged;
	}

	public Observable<DeviceAlarmData> alarm() {
		return deviceAlarmDataSubject;
	}

    public Observable<DeviceCarePlusAlarmData> carePlusAlarm() {
        return deviceCarePlusAlarmDataSubject;
    }

	public Observable<Boolean> openHelp() {
        return openHelp;
    }

    public Observable<DeviceAlarmFeedbackReasons> alarmFeedbackReasons() {
        return alarmFeedbackReasons;
    }

    public Observable<DeviceUser> promptAccessCode() {
        return promptAccessCode;
    }

    public Observable<DeviceUser> promptRepair() {
        return promptRepair;
    }

    public Observable<Integer> clickedTab() {
        return clickedTab;
    }

    public Observable<Boolean> showMonitorTab() {
        return showMonitorTabSubject;
    }

    public Observable<Boolean> showCarePlusTab() {
        return showCarePlusTabSubject;
    }

    public Observable<Boolean> spinnerObs() {
        return spinnerSubject;
    }

    public Observable<String> verifyPhoneNumberSubject() {
	    return verifyPhoneNumberSubject;
    }

    public Observable<String> hostname() {
        return hostnameSubject;
    }

    public Observable<Boolean> earnRewards() {
        return earnRewardsSubject;
    }

    /**
     * Every subscription is made here and tracked with addDisposable. Events pushed into the
     * subjects before this point have no subscribers and are lost.
     */
    public DashboardViewModel(MikuApplication application) {
        super(application);

        // Mirrors the repository's current user into the user BehaviorSubject that the UI and the
        // newUI decision read.
        addDisposable(repository.currentUser().subscribe(user::onNext));
        // Each fetch request calls client.me. The returned user is marked verified or not, an
        // unverified phone triggers the verification prompt, and the user is then written to the
        // repository.
        addDisposable(fetchUser.flatMapSingle((fetch) ->
                client.me().onErrorResumeNext(new ErrorHandlerFunction<>())).observeOn(AndroidSchedulers.mainThread())
            .map(response -> {
                User user = response.user;
                // Only the exact string "true" counts as verified; a null phoneNumberVerified
                // counts as unverified.
                user.realmSet$isPhoneNumberVerified("true".equals(user.phoneNumberVerified));
                // For example, phoneNumberVerified "false" or null leaves the flag false, so the
                // phone number is emitted for verification.
                if (!user.realmGet$isPhoneNumberVerified()) {
	                verifyPhoneNumberSubject.onNext(user.realmGet$phone());
                }
                return user;
            })
            .subscribe(repository::setUser)
        );

        // Relays the repository's device list and its fetch requests into local subjects, so
        // repository requests and local triggers share one fetch chain.
        addDisposable(repository.devices().subscribe(devices::onNext));
        addDisposable(repository.fetchDevices().subscribe(fetchDevices::onNext));
        // The fetch chain loads device details from the server and wraps each one in a Device. It
        // then picks the current device, records ownership analytics and publishes the list to the
        // repository.
        addDisposable(fetchDevices
            .map((fetch) -> {
                Timber.d("FETCHING DEVICES FROM DASHBOARD");
                return fetch;
            })
            .flatMapSingle(fetch -> client.devices().onErrorResumeNext(new ErrorHandlerFunction<>()))
            .observeOn(AndroidSchedulers.mainThread())
            .map(response -> response.devices)
            .map(details -> {
                List<Device> devices = new ArrayList<>();
                for (DeviceDetails deviceDetails : details) {
                    devices.add(new Device(deviceDetails));
                }
                return devices;
            })
            .subscribe(devices -> {
                // With no devices left, the stored current device id is cleared.
                if (devices.isEmpty()) {
                    Timber.tag(TAG).d("no devices, set current device to null");
                    repository.setCurrentDeviceId(null);
                } else {
                    // A saved id is kept only if it is still in the list; otherwise the first
                    // device becomes current. For example, saved "b" with devices [a, b] keeps
                    // "b", while devices [a, c] switch to "a".
                    String selectedDeviceId = repository.getCurrentDeviceId();
                    boolean hasSelectedDevice = false;
                    if (selectedDeviceId != null) {
                        for (Device device : devices) {
                            if (device.realmGet$deviceId().equals(selectedDeviceId)) {
                                Timber.tag(TAG).d("found the previously saved device: %s", selectedDeviceId);
                                hasSelectedDevice = true;
                                break;
                            }
                        }
                    }
                    if (!hasSelectedDevice) {
                        Device device = devices.get(0);
                        Timber.tag(TAG).d("no previously saved device, set current device: %s", device.realmGet$deviceId());
                        repository.setCurrentDeviceId(device.realmGet$deviceId());
                    }
                }
                Timber.d("about to set device from dashboard on repository");
                // Any owned device sets primary and any other device sets secondary. One owned and
                // one shared device give "true" for both, and an empty list gives "false" for
                // both.
                boolean primary = false;
                boolean secondary = false;
                for (Device device : devices) {
                    if (device.isPrimaryUser()) {
                        primary = true;
                    } else {
                        secondary = true;
                    }
                }
                application.analytics().setUserProperty("is_an_owner", primary ? "true" : "false");
                application.analytics().setUserProperty("is_a_shared_user", secondary ? "true" : "false");
                // The current id is settled before the list is published, so the repository never
                // receives a list without a valid selection being chosen first.
                repository.setDevices(devices);
            })
        );
        // A burst of critical-update signals collapses into one value, emitted 60 seconds after
        // the last signal. The filter runs after the debounce, so a fetch happens only if that
        // last value is true.
        addDisposable(repository.criticalUpdate().debounce(60, TimeUnit.SECONDS).filter(update -> update).map((crit) -> {
            Timber.d("critical update found, fetch devices");
            return crit;
        }).subscribe(fetchDevices::onNext));
        addDisposable(repository.otaUpdate()
            .debounce((update) -> {
                // The debounce window comes from the update itself. For example, updateDuration
                // "120" waits 120 seconds after the last update, and a null duration waits 60
                // seconds. Only forced updates then trigger a device fetch.
                int debounceTime = update.updateDuration != null ? Integer.parseInt(update.updateDuration) : 60;
                return Observable.timer(debounceTime, TimeUnit.SECONDS);
            })
            .filter(OtaUpdate::isForced)
            .map((update) -> {
                Timber.d("ota update found, fetch devices");
                return update.isForced();
            })
            .subscribe(fetchDevices::onNext));

        // Builds one name per device, using "Unknown" when subjectName is null. Because of
        // distinctUntilChanged, an equal list of names is not emitted again.
        addDisposable(repository.devices()
            .flatMap((devices) -> Observable.fromIterable(devices).map(device -> device.realmGet$subjectName() != null ? device.realmGet$subjectName() : "Unknown").toList().toObservable())
            .distinctUntilChanged()
            .subscribe(deviceNames::onNext));
        addDisposable(selectDevice.withLatestFrom(repository.devices(), (i, devices) -> devices.get(i))
            .subscribe((device) -> repository.setCurrentDeviceId(device.realmGet$deviceId())));
        // Finds the index of the current id in the device list; for example, id "b" in [a, b, c]
        // gives 1. An id that is not in the list gives -1, which is filtered out, and a repeated
        // index is emitted only once.
        addDisposable(Observable.combineLatest(repository.currentDeviceId(), repository.devices(), (deviceId, devices) -> {
            int i = 0;
            for (Device device : devices) {
                if (device.realmGet$deviceId().equals(deviceId)) {
                    return i;
                } else {
                    i ++;
                }
            }
            return -1;
        })
            .filter((i) -> i > -1)
            .distinctUntilChanged()
            .subscribe(deviceIndexChanged::onNext));
        addDisposable(repository.orientationChanged().observeOn(AndroidSchedulers.mainThread()).subscribe(orientationChanged::onNext));

        // Skips wrappers without a device, which keeps null out of currentDevice.
        addDisposable(repository.currentDeviceWrapper().observeOn(AndroidSchedulers.mainThread())
            .filter(deviceWrapper -> deviceWrapper.device != null)
            .map(deviceWrapper -> deviceWrapper.device)
            .subscribe(currentDevice::onNext));

        // Only "not saved" signals pass, so the client registration below runs only while the
        // repository has no saved client.
        Observable<Boolean> didSaveFlow = repository.didSaveClient().filter(didSave -> !didSave);
        // Each resume resets the repository's saved-client state.
        addDisposable(isDeviceDetailEnabled.filter(isEnabled -> isEnabled).subscribe(isEnabled -> {
            repository.resetClient();
        }));
        // Whenever a token or a "not saved" signal arrives, the app registers itself with the
        // server. It sends OS release, model, time zone id, language and the latest token, and
        // marks the client saved only on a successful response.
        addDisposable(Observable.combineLatest(firebaseTokenSubject, didSaveFlow, (firebaseToken, didSave) -> firebaseToken)
            .flatMapSingle(firebaseToken -> {
                String version = Build.VERSION.RELEASE;
                String deviceModel = Build.MODEL;
                String timezone = TimeZone.getDefault().getID();
                String language = Locale.getDefault().getLanguage();
                ClientRequest clientRequest = new ClientRequest("1.4.1 (526)", version, deviceModel, firebaseToken, timezone, language);
                Timber.d("Sending Firebase token to API: %s", firebaseToken);
                return client.createClient(clientRequest).onErrorResumeNext(new ErrorHandlerFunction<>());
            })
            .observeOn(AndroidSchedulers.mainThread())
            .filter(clientResponse -> clientResponse.success)
            .subscribe(clientResponse -> repository.saveClient()));
        // A failed token fetch emits an empty string instead of nothing, so the registration chain
        // still gets a value from this source.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Timber.w("could not get firebase token: %s", task.getException().getLocalizedMessage());
                    firebaseTokenSubject.onNext("");
                    return;
                }

                // A successful task with a null result throws here rather than sending a null
                // token.
                String firebaseToken = Objects.requireNonNull(task.getResult());
                Timber.d("fetched firebase token: %s", firebaseToken);
                firebaseTokenSubject.onNext(firebaseToken);
            });

	    // distinctUntilChanged makes a run of unauthenticated values produce a single sign-out
	    // event per transition; the map turns each false into true.
	    addDisposable(repository.isAuthenticated()
		    .distinctUntilChanged()
		    .filter(authenticated -> !authenticated)
		    .map(authenticated -> !authenticated)
		    .observeOn(AndroidSchedulers.mainThread())
		    .subscribe(isOut -> {
		    	Timber.d("sign out");
			    signedOut.onNext(true);
		    })
	    );

        // Starting to add a device soft-disconnects the current peer connection.
        addDisposable(addDevice.subscribe(isAdd -> {
            application.peerConnectionClient().softDisconnect();
        }));

        // Handle UI Events
        addDisposable(
            deviceClicked
                .withLatestFrom(isDeviceDetailEnabled, Pair::new)
                .filter((deviceIsEnabled) -> deviceIsEnabled.second)
                .map((deviceIsEnabled) -> deviceIsEnabled.first)
                .subscribe(startDeviceDetailActivity::onNext)
        );
        // Disabling right after a launch blocks a second launch from repeated taps until the next
        // onResume.
        addDisposable(startDeviceDetailActivity.map((device) -> false).subscribe(isDeviceDetailEnabled::onNext));

        // Shows the spinner and calls the server logout. On success it signs out of AWS, clears
        // preferences, hard-disconnects the peer connection, marks the user unauthenticated, logs
        // out analytics and hides the spinner.
        addDisposable(logoutSubject.flatMapSingle(didSubscribe -> {
            Timber.tag(TAG).d("about to sign out online");
            spinnerSubject.onNext(true);
            return client.logout().onErrorResumeNext(logoutErrorFunction);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(successResponse -> {
            Timber.tag(TAG).d("logged out online successfully");
            AWSMobileClient.getInstance().signOut();
            repository.clearPreferences();
            application.peerConnectionClient().hardDisconnect();
            repository.setAuthenticated(false);
            application.analytics().logout();
            spinnerSubject.onNext(false);
        }));

        // Emits the device id paired from an invitation
        PublishSubject<String> invitationSubject = PublishSubject.create();
        // Only invitations that have an id and an otp but no device id yet are paired. Once
        // paired, the stored invitation carries a device id and this filter rejects it.
        addDisposable(repository.invitation()
            .filter(invitation -> invitation.id != null && invitation.otp != null && invitation.deviceId == null)
            .map(invitation -> {
                Timber.tag(TAG).d("INVITATION: id=%s deviceId=%s", invitation.id, invitation.deviceId);
                return invitation;
            })
            .flatMapSingle(invitation -> client.pairDevice(new DeviceRequest(null, invitation.id)).onErrorResumeNext(new ErrorHandlerFunction<>()))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((response) -> {
                if (response.success) {
                    Timber.tag(TAG).d("paired device from invitation");
                    invitationSubject.onNext(response.deviceId);
                } else {
                    Timber.tag(TAG).e("could not pair device");
                }
            })
        );

        // Rebuilds the latest invitation with the paired device id and stores it in the
        // repository.
        addDisposable(
            invitationSubject.withLatestFrom(repository.invitation(), (deviceId, invitation) -> new Invitation(invitation.id, invitation.otp, deviceId))
            .subscribe(repository::setInvitation)
        );

        // Only ACTIVE alarms are shown. concatMapSingle keeps their order and waits for a current
        // device before each one is paired with its id.
        addDisposable(MikuAlarmService.getAlarmData()
            .doOnNext(alarmData -> Timber.d("dash getting alarm data: %s", alarmData.getEventId()))
            .filter(alarmData -> alarmData.getState() == AlarmData.State.ACTIVE)
            .doOnNext(alarmData -> Timber.d("alarm data active: %s", alarmData.getEventId()))
            .concatMapSingle(alarmData -> currentDevice.firstOrError().map(device -> new DeviceAlarmData(device.realmGet$deviceId(), alarmData)))
            .subscribe(deviceAlarmData -> {
                Timber.d("should display alarm");
                deviceAlarmDataSubject.onNext(deviceAlarmData);
            })
        );

        // Same flow for Care+ alarms, matching the Care+ ACTIVE state.
        addDisposable(MikuCarePlusService.getAlarmData()
            .doOnNext(alarmData -> Timber.d("dash getting care+ alarm data: %s", alarmData.getEventId()))
            .filter(alarmData -> alarmData.getState() == CarePlusAlarmData.State.ACTIVE)
            .doOnNext(alarmData -> Timber.d("care+ alarm data active: %s", alarmData.getEventId()))
            .concatMapSingle(alarmData -> currentDevice.firstOrError().map(device -> new DeviceCarePlusAlarmData(device.realmGet$deviceId(), alarmData)))
            .subscribe(deviceAlarmData -> {
                Timber.d("should display care+ alarm: %s", deviceAlarmData);
                deviceCarePlusAlarmDataSubject.onNext(deviceAlarmData);
            })
        );

        addDisposable(changeDeviceSubject.subscribe(repository::setCurrentDeviceId));
	    // A stop action from the repository goes through the same dismissal path as the
	    // dashboard's own dismiss.
	    addDisposable(repository.stopAlarm().subscribe(alarmData -> {
		    Timber.d("dismiss alarm clicked");
            dismissAlarm(alarmData);
	    }));
	    // Viewing an alarm opens the monitor tab, switches to the alarm's device, and then
	    // dismisses it, which may ask for a feedback reason.
	    addDisposable(repository.viewAlarm().subscribe(alarmData -> {
            Timber.d("alarm view button clicked: %s", alarmData.getDeviceId());
            showMonitorTabSubject.onNext(true);
            changeDevice(alarmData.getDeviceId());
            dismissAlarm(alarmData);
        }));
        addDisposable(repository.alarmFeedback().subscribe(data -> {
            selectAlarmFeedbackReason(data.alarmData, data.reason);
        }));
        // While the repository reports alarms as unsynced, each device's notification settings are
        // sent to the server. The global alarm-enabled flag fills the alarmTone slot, the same
        // position that toggleAlarms flips.
        addDisposable(Observable.combineLatest(
            repository.devices(),
            repository.didSyncAlarms(),
            DevicesSynced::new
            )
            .filter(devicesSynced -> {
                Timber.d("checking if did sync: %s", devicesSynced.isSynced);
                return !devicesSynced.isSynced;
            })
            .map(devicesSynced -> devicesSynced.devices)
            .withLatestFrom(repository.isAlarmEnabled(), (devices, isAlarmEnabled) -> {
                Timber.d("need to sync alarms");
                List<SyncDevice> syncDevices = new ArrayList<>();
                for (Device device : devices) {
                    NotificationSettings settings = new NotificationSettings(
                        device.realmGet$onMovement(),
                        device.realmGet$onNoMovement(),
                        device.realmGet$onSound(),
                        device.realmGet$onAsleepAwake(),
                        device.realmGet$onOffline(),
                        isAlarmEnabled,
                        device.realmGet$onAsleep(),
                        device.realmGet$onAwake()
                    );
                    syncDevices.add(new SyncDevice(device, settings));
                }
                return syncDevices;
            })
            .flatMap(syncDevices -> Observable.fromIterable(syncDevices)
                .flatMap(syncDevicesObj -> client.setNotificationSettings(syncDevicesObj.device.realmGet$deviceId(), "me", syncDevicesObj.settings).onErrorResumeNext(new ErrorHandlerFunction<>()).toObservable())
            )
            .subscribe((notificationSettingsResponse -> {
                Timber.d("did sync alarms");
                repository.syncAlarms();
            }))
        );

        // Each time the service connects, the peer-connection streams are subscribed again and the
        // user profile is fetched again.
        addDisposable(repository.serviceConnected().filter(isConnected -> isConnected).subscribe(isConnected -> {
            Timber.d("service is connected!!!");
            observePeerConnection();
            fetchUser.onNext(true);
        }));
        addDisposable(currentDevice.filter(d -> d.realmGet$hostname() != null).map(d -> d.realmGet$hostname()).subscribe(hostnameSubject::onNext));

        // An access-code request is shown only if it is for the current device. The pending
        // request is cleared before the prompt is emitted.
        addDisposable(repository.promptAccessCode()
            .observeOn(AndroidSchedulers.mainThread())
            .withLatestFrom(currentDevice,  (deviceUser, device) -> new Pair<>(deviceUser, device))
            .filter(pair -> {
                DeviceUser deviceUser = pair.first;
                Device device = pair.second;
                return deviceUser.deviceWrapper.device != null
                    && device != null
                    && deviceUser.deviceWrapper.device.realmGet$deviceId().equals(device.realmGet$deviceId());
            })
            .map(pair -> pair.first)
            .subscribe(deviceUser -> {
                repository.clearAccessCode();
                promptAccessCode.onNext(deviceUser);
            })
        );

        // Same rule for re-pair requests: a request for any other device, or one with no device on
        // either side, is dropped.
        addDisposable(repository.promptRePair()
            .observeOn(AndroidSchedulers.mainThread())
            .withLatestFrom(currentDevice,  (deviceUser, device) -> new Pair<>(deviceUser, device))
            .filter(pair -> {
                DeviceUser deviceUser = pair.first;
                Device device = pair.second;
                if (deviceUser.deviceWrapper.device != null && device != null) {
                    Timber.d("dialogs: compare %s to %s", deviceUser.deviceWrapper.device.realmGet$deviceId(), device.realmGet$deviceId());
                    return deviceUser.deviceWrapper.device.realmGet$deviceId().equals(device.realmGet$deviceId());
                }
                return false;
            })
            .map(pair -> pair.first)
            .subscribe(deviceUser -> {
                repository.clearRePair();
                promptRepair.onNext(deviceUser);
            })
        );
        // A survey is shown only when its device id equals the current device's id. Because of
        // distinctUntilChanged, the same id arriving twice in a row is shown once.
        addDisposable(repository.displaySurvey()
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .withLatestFrom(currentDevice,  (deviceId, device) -> new Pair<>(deviceId, device))
            .filter(pair -> {
                String deviceId = pair.first;
                Device device = pair.second;
                return device.realmGet$deviceId().equals(deviceId);
            })
            .map(pair -> pair.first)
            .subscribe((deviceId) -> {
                Timber.d("show health survey: %s", deviceId);
                showHealthSurveySubject.onNext(deviceId);
            })
        );

        // On each resume or device change while enabled, access-code and re-pair requests stored
        // for the current device are checked. Each one found is cleared and then prompted, so a
        // request that arrived while paused still reaches the user.
        addDisposable(Observable.combineLatest(isDeviceDetailEnabled, currentDevice,  (isEnabled, device) -> new Pair<>(isEnabled, device))
            .filter(pair -> pair.first)
            .map(pair -> pair.second)
            .subscribe((device) -> {
                DeviceUser deviceUser = repository.checkForAccessCode(device.realmGet$deviceId());
                if (deviceUser != null) {
                    repository.clearAccessCode();
                    promptAccessCode.onNext(deviceUser);
                }

                deviceUser = repository.checkForRePair(device.realmGet$deviceId());
                if (deviceUser != null) {
                    repository.clearRePair();
                    promptRepair.onNext(deviceUser);
                }
            })
        );

        // Without a peer connection service, the code is dropped and nothing is sent.
        addDisposable(sendAccessCode.subscribe((deviceUserCode) -> {
            Timber.d("sending access code from dashboard");
            if (application.peerConnectionService() != null) {
                application.peerConnectionService().sendAccessCode(deviceUserCode);
            }
        }));

        addDisposable(currentDevice.map(device -> device.realmGet$carePlus())
	        .observeOn(AndroidSchedulers.mainThread())
	        .subscribe(showCarePlusSubject::onNext));

	    // Requires a user and a newUI value before emitting anything; non-admins always get false.
	    Observable<Boolean> newUI = Observable.combineLatest(user, repository.newUI(), (user, showNewUI) -> {
	    	return user.isAdmin() && showNewUI;
	    })
            .observeOn(AndroidSchedulers.mainThread());
	    addDisposable(newUI.subscribe(useNewUISubject::onNext));
        // The historical tab needs both the device's own flag and the new UI.
        addDisposable(Observable
            .combineLatest(repository.currentDevice(), useNewUISubject, (device, useNewUI) -> {
                return device.showHistoricalTab() && useNewUI;
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(useHistoricalTabSubject::onNext)
        );

        addDisposable(Observable.combineLatest(vitalsLockedSubject, repository.isTrackingVitals(), (locked, isTrackingVitals) -> {
            if (locked) {
                return "locked";
            }
            return isTrackingVitals ? "on" : "off";
        }).subscribe(vitalsSubject::onNext));

        addDisposable(repository.currentDevice().map(device -> {
            return device.realmGet$vitalsDisplay() != null && device.realmGet$vitalsDisplay().equals("vitalsLocked");
        }).subscribe(vitalsLockedSubject::onNext));

        // The new state is the inverse of the latest tracking value. For example, tracking true
        // logs On=false and stops tracking.
        addDisposable(toggleVitalsSubject.withLatestFrom(repository.isTrackingVitals(), (t, isTrackingVitals) -> !isTrackingVitals).subscribe(isTrackingVitals -> {
            Map<String, String> params = new HashMap<>();
            params.put("On", String.valueOf(isTrackingVitals));
            application.analytics().logEvent("Monitor_Button_Vitals", params);
            repository.setTrackingVitals(isTrackingVitals);
        }));

        addDisposable(Observable.combineLatest(vitalsLockedSubject, repository.notificationSettings(), (locked, settings) -> {
            if (locked) {
                return "locked";
            }
            return settings.alarmTone ? "on" : "off";
        }).subscribe(alarmsSubject::onNext));
        // Copies the latest settings with only alarmTone flipped and sends them for the current
        // device. On success, the server's returned settings are stored under the current device
        // id, which is read again after the response.
        addDisposable(toggleAlarmsSubject.withLatestFrom(repository.notificationSettings(), (t, settings) -> new NotificationSettings(settings.onMovement, settings.onNoMovement, settings.onSound, settings.onAsleepAwake, settings.onOffline, !settings.alarmTone, settings.onAsleep, settings.onAwake))
	        .withLatestFrom(repository.currentDeviceId(), Pair::new)
            .flatMapSingle((pair) -> client.setNotificationSettings(pair.second, "me", pair.first).onErrorResumeNext(new ErrorHandlerFunction<>()))
            .observeOn(AndroidSchedulers.mainThread())
            .filter(response -> response.success)
            .map(response -> response.notificationSettings)
            .withLatestFrom(repository.currentDeviceId(), Pair::new)
            .subscribe(pair -> {
                repository.setDeviceNotifications(pair.second, pair.first);
            }));

        // The new state is the inverse of the latest standby value. Before the first status
        // arrives, withLatestFrom drops the tap, and without a peer client nothing is sent.
        addDisposable(toggleStandbySubject.withLatestFrom(standbySubject, (t, isStandby) -> isStandby).subscribe(isStandby -> {
            Map<String, String> params = new HashMap<>();
            params.put("On", String.valueOf(!isStandby));
            application.analytics().logEvent("Monitor_Button_Standby", params);
            if (application.peerConnectionClient() != null) {
                application.peerConnectionClient().setStandbyMode(!isStandby);
            }
        }));

        addDisposable(currentDevice.map(device -> device.realmGet$referrals())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(showReferralsSubject::onNext));

        // A deep link naming a device switches to that device; links with a null or empty id are
        // skipped here.
        addDisposable(repository.carePlusDeepLink()
            .filter(deepLink -> deepLink.deviceId != null && !deepLink.deviceId.isEmpty())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(deepLink -> {
                Timber.d("switch device from deep link to: %s", deepLink.deviceId);
                changeDeviceSubject.onNext(deepLink.deviceId);
            })
        );

        // Each deep link is tied to the latest distinct current device. A null id is ignored, an
        // empty id accepts any current device, and any other id must match the current device. For
        // example, a link to "d2" passes once the switch above makes "d2" current, and the device
        // must have Care+.
        addDisposable(Observable.combineLatest(currentDevice.distinctUntilChanged(), repository.carePlusDeepLink(), (device, deepLink) -> {
            deepLink.device = device;
            return deepLink;
        })
        .filter(deepLink -> {
            if (deepLink.deviceId == null) {
                return false;
            }

            if (deepLink.deviceId.isEmpty()) {
                return deepLink.device != null;
            }

            return deepLink.device != null && deepLink.deviceId.equals(deepLink.device.realmGet$deviceId());
        })
        .filter(deepLink -> deepLink.device.realmGet$carePlus())
        .subscribe(deepLink -> {
            Timber.d("go to care plus tab from deep link");
            showCarePlusTabSubject.onNext(true);
        }));

        // Runs while enabled and on each distinct current device. "live" and "none" hide the
        // bottom navigation, and any other value, including null, gives "full" with navigation
        // shown.
        addDisposable(Observable.combineLatest(isDeviceDetailEnabled.filter(isEnabled -> isEnabled), currentDevice.distinctUntilChanged(), ((isEnabled, device) -> device))
            .subscribe(device -> {
                if (device.realmGet$deviceAccess() != null) {
                    if (device.realmGet$deviceAccess().equals("live")) {
                        deviceAccessSubject.onNext("live");
                        showBottomNavigationSubject.onNext(false);
                    } else if (device.realmGet$deviceAccess().equals("none")) {
                        deviceAccessSubject.onNext("none");
                        showBottomNavigationSubject.onNext(false);
                    } else {
                        deviceAccessSubject.onNext("full");
                        showBottomNavigationSubject.onNext(true);
                    }
                } else {
                    deviceAccessSubject.onNext("full");
                    showBottomNavigationSubject.onNext(true);
                }
            }));

        // A "yes" answer opens health-issue selection with the request, without submitting it
        // here.
        addDisposable(healthSurveyInitialResponseSubject.filter(request -> request.initialResponse.equals("yes")).subscribe(startSelectHealthIssuesActivitySubject::onNext));

        // Any other answer is stamped with the latest user id and submitted to the Care+ client,
        // using the device's current language code.
        addDisposable(healthSurveyInitialResponseSubject.filter(request -> !request.initialResponse.equals("yes"))
            .withLatestFrom(repository.currentUser(), (request, user) -> {
                request.userId = user.realmGet$userId();
                return request;
            })
            .flatMapSingle(request -> {
                String language = Locale.getDefault().getLanguage();
                return application.careplusClient().submitSurvey(language, request).onErrorResumeNext(new ErrorHandlerFunction<>());
            })
            .subscribe((response) -> {
                Timber.d("submitted health survey response");
            }));

        // Subscribes to the peer connection once at construction; later service connections
        // subscribe again through the chain above.
        observePeerConnection();
    }

    /**
     * Does nothing when there is no peer connection client. Sound packets, matched
     * case-insensitively by type, become a soundAlarm event for the current device. A disconnect
     * triggers a device fetch. The playlist and status streams feed the music and standby state.
     */
    private void observePeerConnection() {
        if (application.peerConnectionClient() != null) {
            addDisposable(application.peerConnectionClient().alarmData()
                .filter((packet) -> packet.type != null && packet.type.toLowerCase().equals("sound"))
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(currentDevice, (alarmData, device) -> device)
                .subscribe(soundAlarm::onNext));

            addDisposable(application.peerConnectionClient().disconnected().subscribe(isDisconnected -> {
                Timber.d("Peer Connection disconnected, fetch devices");
                fetchDevices.onNext(true);
            }));

            addDisposable(application.peerConnectionClient().playlist()
                .observeOn(AndroidSchedulers.mainThread())
                .map((playlist) -> playlist.titles.size() > 0 && playlist.selectedSong.index > -1 && playlist.selectedSong.duration > 0)
                .subscribe(musicSubject::onNext));

            addDisposable(application.peerConnectionClient().status()
                .map(status -> status.status == 2)
                .subscribe(standbySubject::onNext));
        }
    }

    public Observable<Boolean> showCarePlus() {
        return showCarePlusSubject;
    }

	/**
	 * Returns the subject itself, so callers can read its current value as well as subscribe.
	 */
	public BehaviorSubject<Boolean> useNewUI() {
		return useNewUISubject;
	}

    public BehaviorSubject<Boolean> useHistoricalTab() {
        return useHistoricalTabSubject;
    }

    public Observable<Boolean> music() {
        return musicSubject;
    }

    public Observable<Boolean> standby() {
        return standbySubject;
    }

    public Observable<String> vitals() {
        return vitalsSubject;
    }

    public Observable<String> alarms() {
        return alarmsSubject;
    }

    public Observable<Boolean> showReferrals() {
        return showReferralsSubject;
    }

    public Observable<Boolean> showBottomNavigation() {
        return showBottomNavigationSubject;
    }

    public Observable<String> deviceAccess() {
        return deviceAccessSubject;
    }

    public Observable<String> showHealthSurvey() {
        return showHealthSurveySubject;
    }

    public Observable<SubmitSurveyRequest> startSelectHealthIssuesActivity() {
        return startSelectHealthIssuesActivitySubject;
    }

    @Override
    public void profileClicked(User user) {
        startProfileActivity.onNext(user);
    }

    /**
     * Rows 0, 1 and 2 open rewards, help and logout; any other row does nothing.
     */
    @Override
    public void accountDrawerNavClicked(AccountDrawerData data) {
    	Timber.tag(TAG).d("account drawer nav clicked: %s", data.row);
        if (data.row == 0) {
            earnRewardsSubject.onNext(true);
        } else if (data.row == 1) {
			openHelp.onNext(true);
		} else if (data.row == 2) {
			logoutSubject.onNext(true);
		}
    }

    /**
     * Runs the same local sign-out as a successful logout, so a failed server call still ends the
     * session on this device.
     */
    private void handleLogoutError(Throwable t) {
	    Timber.tag(TAG).e("could not sign out online: %s", t.getLocalizedMessage());
	    Timber.tag(TAG).d("sign out anyway");
	    AWSMobileClient.getInstance().signOut();
	    repository.clearPreferences();
	    application.peerConnectionClient().hardDisconnect();
	    repository.setAuthenticated(false);
    }

    /**
     * Pairs the device list with the repository's sync flag so the filter can decide whether the
     * settings must be sent.
     */
    static class DevicesSynced {
        public final List<Device> devices;
        final boolean isSynced;

        DevicesSynced(List<Device> devices, boolean isSynced) {
            this.devices = devices;
            this.isSynced = isSynced;
        }
    }

    /**
     * Holds one device and the settings built for it, ready for its setNotificationSettings call.
     */
    static class SyncDevice {
        public final Device device;
        public final NotificationSettings settings;

        SyncDevice(Device device, NotificationSettings settings) {
        	this.device = device;
        	this.settings = settings;
        }
	}

}
