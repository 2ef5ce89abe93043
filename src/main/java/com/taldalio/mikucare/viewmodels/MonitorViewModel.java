/*
 * Turns live data from the peer-connection client and the repository into RxJava subjects that the
 * monitor screen observes, and turns screen actions into repository writes, client calls and
 * analytics events. Public action methods only push values into PublishSubjects or update the
 * repository. The constructor wires every pipeline that reacts to them. observePeerConnection
 * attaches the client's respiration, temperature, status, fps and speaker streams to private
 * subjects. From those subjects the class derives monitorState, videoState, the status indicator,
 * signal strength and the visibility flags. Because most pipelines use combineLatest or
 * withLatestFrom, nothing downstream emits until every BehaviorSubject it reads has a value, which
 * is why several subjects are created with defaults.
 */
package com.taldalio.mikucare.viewmodels;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Pair;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.Conversions;
import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.libs.utils.WifiFilterUtil;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.pipe.PeerConnectionClient;
import com.taldalio.mikucare.pipe.TextureViewRenderer;
import com.taldalio.mikucare.pipe.data.RespirationPacket;
import com.taldalio.mikucare.pipe.data.Screenshot;
import com.taldalio.mikucare.pipe.data.TemperaturePacket;
import com.taldalio.mikucare.ui.v2.monitor.LiveSessionDataModel;
import com.taldalio.mikucare.ui.v2.monitor.LiveSessionViewKt;
import com.taldalio.mikucare.viewmodels.data.DeviceUser;
import com.taldalio.mikucare.viewmodels.data.DeviceUserEnabledSsid;
import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function6;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Every subscription made here is handed to addDisposable from MikuViewModel, so its lifetime is
 * tied to that base class rather than to the view.
 */
public class MonitorViewModel extends MikuViewModel {

    /**
     * Values pushed on monitorState by the six-way combine in the constructor, or set to OFFLINE
     * directly when the repository reports no device; UNKNOWN covers sensor states the mapping
     * does not list.
     */
    public static final int MONITOR_STATE_UNKNOWN = -1;
    public static final int MONITOR_STATE_LOADING = 0;
    public static final int MONITOR_STATE_OFFLINE = 1;
    public static final int MONITOR_STATE_NO_VITALS = 2;
    public static final int MONITOR_STATE_BREATHING = 3;
    public static final int MONITOR_STATE_MOVEMENT = 4;
    public static final int MONITOR_STATE_NO_MOVEMENT = 5;
    public static final int MONITOR_STATE_PLAYLIST = 6;
    public static final int MONITOR_STATE_STANDBY = 7;
    public static final int MONITOR_STATE_UPDATE = 8;
    public static final int MONITOR_STATE_OTA = 9;
    public static final int MONITOR_STATE_AWAY = 10;
    public static final int MONITOR_STATE_VITALS_LOCKED = 11;

    /**
     * Values pushed on videoState; the subject starts at LOADING, and the failure states
     * DISCONNECTED, UNABLE_TO_CONNECT, OFFLINE and VIDEO_DISCONNECTED trigger a server-side
     * connection check.
     */
    public static final int VIDEO_STATE_UNKNOWN = -1;
    public static final int VIDEO_STATE_LOADING = 0;
    public static final int VIDEO_STATE_OFFLINE = 1;
    public static final int VIDEO_STATE_STANDBY = 2;
    public static final int VIDEO_STATE_ONLINE = 3;
    public static final int VIDEO_STATE_UPDATE = 4;
    public static final int VIDEO_STATE_DISCONNECTED = 5;
    public static final int VIDEO_STATE_UNABLE_TO_CONNECT = 6;
    public static final int VIDEO_STATE_NO_MICROPHONE = 7;
    public static final int VIDEO_STATE_VIDEO_DISCONNECTED = 8;

    private static final String TAG = "MonitorViewModel";

    private static final int BUFFER_DURATION = 2_000;
    private static final int BUFFER_DATA_POINTS = 17;
    /**
     * Integer division happens before widening: 2000 / 17 = 117, so movement samples are grouped
     * into 117 ms windows, roughly 17 windows per two seconds.
     */
    private static final long BUFFER_TIME_SPAN = BUFFER_DURATION / BUFFER_DATA_POINTS;

    /**
     * Paired with the latest current device id into a Repository.DeviceHost and stored via
     * repository.setDeviceHost.
     */
    private final PublishSubject<String> connectedToHost = PublishSubject.create();
    /**
     * Created in the constructor and fed only with non-null hostnames from currentDevice.
     */
    private final BehaviorSubject<String> hostname;

    private final BehaviorSubject<Device> currentDevice = BehaviorSubject.create();
    private final BehaviorSubject<Float> temperature = BehaviorSubject.create();
    private final BehaviorSubject<Float> humidity = BehaviorSubject.create();

    /**
     * Written by the combine pipeline and also directly with MONITOR_STATE_OFFLINE when the
     * repository's device wrapper holds no device.
     */
    private final BehaviorSubject<Integer> monitorState = BehaviorSubject.create();
    private final PublishSubject<Boolean> clickMute = PublishSubject.create();
    private final BehaviorSubject<String> audioModeSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> clickMic = PublishSubject.create();

    /**
     * Seeded false so clickMic's withLatestFrom always has a value; afterwards it mirrors
     * repository.isTalking and drives the client's microphone.
     */
    private final BehaviorSubject<Boolean> microphone = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> waveformToggled = BehaviorSubject.create();
    private final PublishSubject<Boolean> toggleWaveform = PublishSubject.create();
    private final PublishSubject<Boolean> clickPlaylist = PublishSubject.create();
    /**
     * Seeded false so the monitor-state combine and clickPlaylist can run before the repository
     * reports the playlist flag.
     */
    private final BehaviorSubject<Boolean> playlistActive = BehaviorSubject.createDefault(false);


    private final BehaviorSubject<Boolean> showTemperature = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> showVideo = BehaviorSubject.createDefault(false);

    /**
     * Both seeded true until the first peer-connection status for the current device sets them;
     * the temperature and controls visibility depend on them.
     */
    private final BehaviorSubject<Boolean> deviceConnecting = BehaviorSubject.createDefault(true);
    private final BehaviorSubject<Boolean> deviceConnected = BehaviorSubject.createDefault(true);
    private final BehaviorSubject<Boolean> showDeviceControls = BehaviorSubject.createDefault(false);
    private final PublishSubject<Boolean> disconnect = PublishSubject.create();
    /**
     * Driven by onResume and onPause; the constructor uses true emissions to fetch devices, badge
     * info and log the access mode, and the credential pipeline uses the latest value as a gate.
     */
    protected final PublishSubject<Boolean> isActive = PublishSubject.create();

    private final BehaviorSubject<Boolean> standbyMode = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Bitmap> lastStillFrame = BehaviorSubject.create();
    /**
     * Starts at LOADING, which is also the only state in which a screenshot is turned into the
     * blurred last still frame.
     */
    private final BehaviorSubject<Integer> videoState = BehaviorSubject.createDefault(VIDEO_STATE_LOADING);
    private final PublishSubject<Boolean> clickScreenshot = PublishSubject.create();
    private final BehaviorSubject<Boolean> isLiveSubject = BehaviorSubject.createDefault(false);
    /**
     * Defaults to "LIVE", the text shown to every user except admins with the fps flag on.
     */
    private final BehaviorSubject<String> statusIndicatorSubject = BehaviorSubject.createDefault("LIVE");
    /**
     * Seeded with quality 2 and not live until both a video quality and an fps value arrive.
     */
    private final BehaviorSubject<SignalStrength> signalStrengthSubject = BehaviorSubject.createDefault(new SignalStrength(2, false));
    /**
     * Receives the current time each time the repository reports talking turned on.
     */
    private final PublishSubject<DateTime> microphoneStartedSubject = PublishSubject.create();
    private final PublishSubject<Float> microphoneProgressSubject = PublishSubject.create();
    /**
     * Emits true when the service connects, telling the view to supply its video renderer through
     * setRemoteVideoView.
     */
    private final PublishSubject<Boolean> getRemoteVideoViewSubject = PublishSubject.create();

    private final BehaviorSubject<TemperaturePacket> temperatureData = BehaviorSubject.create();
    /**
     * Seeded with a fresh RespirationPacket so respirationSensorState, which reads this subject
     * unfiltered, has a value before the client sends any packet.
     */
    private final BehaviorSubject<RespirationPacket> respirationData = BehaviorSubject.createDefault(new RespirationPacket());

    /**
     * Fed by the client's status stream; the video state, standby, showVideo and
     * connecting/connected pipelines all read it and remap statuses for other devices.
     */
    private final BehaviorSubject<PeerConnectionStatus> statusSubject = BehaviorSubject.create();
    /**
     * Holds frame rates as strings; the signal-strength pipeline parses them with
     * Integer.parseInt, so it expects decimal integer text.
     */
    private final BehaviorSubject<String> fpsSubject = BehaviorSubject.create();
    /**
     * Compared to 1 and 0 to choose the admin suffix "FPS-L" or "FPS-R"; any other value gives a
     * plain "FPS".
     */
    private final BehaviorSubject<Integer> isLocalRendezvousSubject = BehaviorSubject.create();

    private final BehaviorSubject<Boolean> hideInfomercialBadgeSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> hideInfomercialButtonSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> showForegroundAudioInfoSubject = PublishSubject.create();
    private final PublishSubject<Boolean> showBackgroundAudioInfoSubject = PublishSubject.create();

    /**
     * Seeded true, so video state is not NO_MICROPHONE until the view reports a denied permission.
     */
    private final BehaviorSubject<Boolean> recordAudioGrantedSubject = BehaviorSubject.createDefault(true);
    private final PublishSubject<Boolean> updateBadgeInfoSubject = PublishSubject.create();
    private final BehaviorSubject<InfoCenterBadge> badgeInfoSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> enablePinchToZoomSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> resetZoomSubject = PublishSubject.create();
    private final PublishSubject<Boolean> toggleBottomSheetSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> showInfocenterSubject = BehaviorSubject.create();
    private final BehaviorSubject<LiveSessionDataModel> liveSessionDataModel = BehaviorSubject.create();

    /**
     * Created once in the constructor and used by the screenshot pipeline to blur the last still
     * frame.
     */
    private RenderScript renderScript;
    private ScriptIntrinsicBlur scriptIntrinsicBlur;
    /**
     * The client whose streams are already subscribed, compared by identity in
     * observePeerConnection so the same client is not subscribed twice.
     */
    private PeerConnectionClient observedPeerConnectionClient;

    /**
     * Analytics are logged only for portrait and landscape; any other value is still stored in the
     * repository without an event.
     */
    public void setOrientation(int orientation) {
        Map<String, String> data = new HashMap<>();
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                data.put("Orientation", "portrait");
                application.analytics().logEvent("Monitor_Button_Orientation", data);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                data.put("Orientation", "landscape");
                application.analytics().logEvent("Monitor_Button_Orientation", data);
                break;
        }
        repository.setOrientation(orientation);
    }

    /**
     * The mute pipeline reads audioMode and both hide flags through withLatestFrom, so a click is
     * dropped until all three have emitted, which for audioMode means after a client has been
     * observed.
     */
    public void clickMute() {
        clickMute.onNext(true);
    }

    /**
     * Never dropped, because microphone is seeded false; the pipeline stores the opposite of the
     * current microphone value as the talking flag.
     */
    public void clickMic() {
        clickMic.onNext(true);
    }

    /**
     * The pipeline writes the negation of repository.isTrackingVitals, so clicks before that
     * stream emits are dropped.
     */
    public void toggleWaveform() {
        toggleWaveform.onNext(true);
    }

    public void clickPlaylist() {
        clickPlaylist.onNext(true);
    }

    /**
     * The true on isActive enables the credential pipeline, restarts device fetching and badge
     * fetching; connecting the client is skipped when the application has none yet.
     */
    public void onResume() {
        isActive.onNext(true);
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().connect();
        }
    }

    /**
     * A false on isActive makes the credential pipeline filter out later changes until the next
     * resume.
     */
    public void onPause() {
        isActive.onNext(false);
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().disconnect();
        }
    }

    /**
     * Logs a refresh event even when no client exists, in which case the view is not handed
     * anywhere.
     */
    public void setRemoteVideoView(TextureViewRenderer remoteVideoView) {
        Timber.d("set remote video view");
        application.analytics().logEvent("Other_Refresh");
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().setRemoteVideoView(remoteVideoView);
        }
        else {
            Timber.d("NO PEER CONNECTION TO SEND REMOTE VIDEO VIEW");
        }
    }

    /**
     * standbyMode itself is not set here; it changes only when the client reports status 2 for the
     * current device.
     */
    public void setStandbyMode(boolean enable) {
        Map<String, String> data = new HashMap<>();
        data.put("On", String.valueOf(enable));
        application.analytics().logEvent("Monitor_Button_Standby", data);
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().setStandbyMode(enable);
        }
    }

    /**
     * Also called by the constructor when record-audio permission changes from denied to granted.
     */
    public void reconnect() {
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().reconnect();
        }
    }

    /**
     * Refreshes network data before restarting the signal client, and restarts only when a client
     * exists.
     */
    public void reboot() {
        application.connectionManager().fetchNetworkData();
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().restartSignalClient();
        }
    }

    /**
     * screenshotClicked exposes this PublishSubject, so a view subscribed after the click does not
     * see it.
     */
    public void clickScreenshot() {
        application.analytics().logEvent("Monitor_Button_Camera");
        clickScreenshot.onNext(true);
    }

    /**
     * Unlike setOrientation, this only logs a rotation event and does not store the orientation.
     */
    public void changeOrientation(int orientation) {
        Map<String, String> data = new HashMap<>();
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                data.put("Orientation", "portrait");
                application.analytics().logEvent("Monitor_Rotated", data);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                data.put("Orientation", "landscape");
                application.analytics().logEvent("Monitor_Rotated", data);
                break;
        }
    }

    public void hideInfomercial(boolean hide) {
        repository.setHideInfomercialButton(hide);
    }

    /**
     * The stored flag comes back through repository.hideForegroundAudioInfo and decides whether
     * the mute pipeline shows the foreground audio info.
     */
    public void hideForegroundAudio(boolean hide) {
        repository.setHideForegroundAudioInfo(hide);
    }

    public void hideBackgroundAudio(boolean hide) {
        repository.setHideBackgroundAudioInfo(hide);
    }

    public void hideNoAudio(boolean hide) {
        repository.setHideNoAudioInfo(hide);
    }

    public void shownInfomercial() {
        repository.setViewedInfomercial(true);
    }

    /**
     * Feeds the video-state combine, where false yields NO_MICROPHONE, and the pipeline that
     * reconnects when the grant turns true again.
     */
    public void setRecordAudioGranted(boolean hasRecordAudioPermission) {
        Timber.d("set record audio granted: %s", hasRecordAudioPermission);
        recordAudioGrantedSubject.onNext(hasRecordAudioPermission);
    }

    /**
     * repository.localSsid is one of the credential combine's sources, so a new SSID leads to
     * another setCredentials call while the monitor is active.
     */
    public void changeConnection(String ssid) {
        Timber.d("change ssid to %s", ssid);
        repository.setLocalSsid(ssid);
    }

    /**
     * The badge pipeline only fetches when the current device id differs from the last fetched
     * one, so repeated calls for the same device do not refetch.
     */
    public void updateBadgeInfo() {
        Timber.d("update badge info");
        updateBadgeInfoSubject.onNext(true);
    }

    /**
     * The argument is only a trigger: the pipeline writes the negation of the latest
     * repository.monitorBottomSheet value.
     */
    public void toggleBottomSheet(boolean isExpanded) {
        toggleBottomSheetSubject.onNext(isExpanded);
    }

    /**
     * The flag feeds repository.isBackgroundAudioEnabled, which together with the client's speaker
     * state decides the audio mode string.
     */
    public void toggleOnBackgroundAudioButton(boolean hasSeenOnBoarding) {
        repository.setBackgroundAudioEnabled(hasSeenOnBoarding);
    }

    /**
     * These accessors return subjects typed as Observable; BehaviorSubject-backed ones replay
     * their latest value to a new subscriber, PublishSubject-backed ones do not.
     */
    public Observable<String> hostname() {
        return hostname;
    }

    public Observable<Device> currentDevice() {
        return currentDevice;
    }

    public Observable<Integer> monitorState() {
        return monitorState;
    }

    public Observable<Float> temperature() {
        return temperature;
    }

    public Observable<Float> humidity() {
        return humidity;
    }

    public Observable<String> audioMode() {
        return audioModeSubject;
    }

    public Observable<Boolean> microphone() {
        return microphone;
    }

    public Observable<Boolean> waveformToggled() {
        return waveformToggled;
    }

    public Observable<Boolean> playlistActive() {
        return playlistActive;
    }

    public Observable<Boolean> showVideo() {
        return showVideo;
    }

    public Observable<Boolean> showTemperature() {
        return showTemperature;
    }

    public Observable<Boolean> showDeviceControls() {
        return showDeviceControls;
    }

    public Observable<Boolean> disconnect() {
        return disconnect;
    }

    public Observable<Boolean> standbyMode() {
        return standbyMode;
    }

    public Observable<Bitmap> lastStillFrame() {
        return lastStillFrame;
    }

    public Observable<Integer> videoState() {
        return videoState;
    }

    public Observable<Boolean> screenshotClicked() {
        return clickScreenshot;
    }

    public Observable<Boolean> isLive() {
        return isLiveSubject;
    }

    public Observable<String> statusIndicator() {
        return statusIndicatorSubject;
    }

    public Observable<SignalStrength> signalStrength() {
        return signalStrengthSubject;
    }

    public Observable<Float> microphoneProgress() {
        return microphoneProgressSubject;
    }

    public Observable<Boolean> getRemoteVideoView() {
        return getRemoteVideoViewSubject;
    }

    /**
     * Backed by repository.viewedInfomercial, so the badge hides once shownInfomercial stores
     * true.
     */
    public Observable<Boolean> hideInformercialBadge() {
        return hideInfomercialBadgeSubject;
    }

    public Observable<Boolean> hideInfomercialButton() {
        return hideInfomercialButtonSubject;
    }

    public Observable<Boolean> showForegroundAudioInfo() {
        return showForegroundAudioInfoSubject;
    }

    public Observable<Boolean> showBackgroundAudioInfo() {
        return showBackgroundAudioInfoSubject;
    }

    /**
     * Returned straight from the repository rather than through a subject of this class.
     */
    public Observable<DeviceUser> promptAccessCode() {
        return repository.promptAccessCode();
    }

    public Observable<DeviceUser> promptRePair() {
        return repository.promptRePair();
    }

    public Observable<InfoCenterBadge> badgeInfo() {
        return badgeInfoSubject;
    }

    public Observable<Boolean> enablePinchToZoom() {
        return enablePinchToZoomSubject;
    }

    public Observable<Boolean> resetZoom() {
        return resetZoomSubject;
    }

    public Observable<Boolean> showInfocenter() {
        return showInfocenterSubject;
    }

    public Observable<LiveSessionDataModel> liveSessionDataModel() {
        return liveSessionDataModel;
    }

    /**
     * Holds one combineLatest result of the screenshot pipeline so it can filter on device match
     * and video state together.
     */
    public static class ScreenshotVideoStateDeviceId {
        public final Screenshot screenshot;
        public final int videoState;
        public final String deviceId;

        public ScreenshotVideoStateDeviceId(Screenshot screenshot, int videoState, String deviceId) {
            this.screenshot = screenshot;
            this.videoState = videoState;
            this.deviceId = deviceId;
        }
    }

    /**
     * isInOnboarding changes the update rule: a critical update counts during onboarding only when
     * the device's honorDuringOnboardROI flag is set.
     */
    public MonitorViewModel(MikuApplication application, final boolean isInOnboarding) {
        super(application);

        this.hostname = BehaviorSubject.create();

        // blur used for the last still frame
        Context applicationContext = application.getApplicationContext();
        // The blur uses four 8-bit channels per pixel and a radius of 16; the same script instance
        // is reused for every still frame.
        renderScript = RenderScript.create(applicationContext);
        scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        scriptIntrinsicBlur.setRadius(16f);

        // for live session datamodel
        liveSessionDataModel.onNext(LiveSessionViewKt.mockLiveSessionDataModel());

        // Tags each client temperature packet with the current device id before storing it;
        // packets that arrive before currentDevice has emitted are dropped by withLatestFrom.
        addDisposable(temperatureData.withLatestFrom(currentDevice,
                (t, d) -> new DeviceTemperature(d.realmGet$deviceId(), t))
                .subscribe(dt -> repository.setDeviceTemperature(dt.deviceId, dt.packet)));

        // A reading of exactly 0 is passed through unconverted, so it stays 0 instead of becoming
        // 32 in Fahrenheit; readings before the unit preference is known are dropped.
        addDisposable(repository.temperature().map(t -> t.temperature)
                .withLatestFrom(repository.isUsingCelsius(), ((temperature, isCelsius) -> {
                    if (temperature == 0) {
                        return temperature;
                    } else if (isCelsius) {
                        return temperature;
                    } else {
                        return (float) Conversions.celsiusToFahrenheit(temperature);
                    }
                }))
                .subscribe(temperature::onNext));

        addDisposable(repository.temperature().map(t -> t.humidity).subscribe(humidity::onNext));

        // map respiration packets to event stream for other observations to use
        BehaviorSubject<RespirationPacket> validRespirationData = BehaviorSubject.create();
        addDisposable(respirationData
                .filter(packet -> packet.epochSeconds > -1)
                .subscribe(validRespirationData::onNext));

        // Only movement values from packets with sensor state 0 are collected; each 117 ms window
        // is sent as a list, and windows with no samples are skipped.
        addDisposable(validRespirationData
                .filter(packet -> packet.sensorState == 0)
                .map(packet -> packet.movement)
                .buffer(BUFFER_TIME_SPAN, TimeUnit.MILLISECONDS)
                .filter(movements -> movements.size() > 0)
                .subscribe(repository::addRespirationMovement));

        // Every valid packet contributes its respiration rate, whatever its sensor state.
        addDisposable(validRespirationData
                .map(packet -> packet.respirationRate)
                .subscribe(repository::addRespirationRate));

        // Reads the unfiltered packets, so the seeded packet and packets with negative
        // epochSeconds still set the sensor state; repeated states are suppressed.
        Observable<Integer> respirationSensorState = respirationData.map(r -> r.sensorState).distinctUntilChanged();

        // Checks run in a fixed priority: forced OTA, critical update, standby, vitals locked,
        // vitals tracking off, offline, then sensor state. For example a device in standby with
        // vitals tracking off yields STANDBY because standby is tested first.
        Function6<Device, Boolean, Integer, Boolean, Boolean, Boolean, Integer> monitorStateFunction =
                (device, connected, sensorState, isTrackingVitals, isPlaylistActive, isStandby) -> {
                    Timber.tag(TAG).d("monitor state deviceId=%s ipAddress=%s " +
                                    "isConnected=%s state=%d isStandingBy=%s openPlaylist=%s trackVitals=%s " +
                                    "otaUpdate=%s criticalUpdate=%s",
                            device.realmGet$deviceId(), device.realmGet$ipAddress(),
                            connected, sensorState, isStandby, isPlaylistActive, isTrackingVitals,
                            device.otaUpdate().isForced(), device.realmGet$criticalUpdateInProgress());

                    boolean isVitalsLocked = false;
                    // Only the exact string "vitalsLocked" locks vitals; a null vitalsDisplay
                    // leaves it unlocked.
                    if (device.realmGet$vitalsDisplay() != null &&  device.realmGet$vitalsDisplay().equals("vitalsLocked")) {
                        isVitalsLocked = true;
                    }

                   if (device.otaUpdate().isForced()) {
                        return MONITOR_STATE_OTA;
                    } else if (device.realmGet$criticalUpdateInProgress() &&
                           (!isInOnboarding || device.realmGet$honorDuringOnboardROI())) {
                       return MONITOR_STATE_UPDATE;
                    } else if (isStandby) {
                        return MONITOR_STATE_STANDBY;
                    } else if (isVitalsLocked) {
                        return MONITOR_STATE_VITALS_LOCKED;
                    } else if (!isTrackingVitals) {
                        return MONITOR_STATE_NO_VITALS;
                    } else if (device.realmGet$ipAddress() == null || !connected) {
                        return MONITOR_STATE_OFFLINE;
                    } else {
                        // Sensor state 0 gives BREATHING, 1 or 2 MOVEMENT, 3 or the large negative
                        // constant NO_MOVEMENT, and 5 gives AWAY only when the device's
                        // analyticsShowAway flag is set; any other value, such as 4, gives
                        // UNKNOWN.
                        switch (sensorState) {
                            case 0:
                                return MONITOR_STATE_BREATHING;
                            case 1:
                            case 2:
                                return MONITOR_STATE_MOVEMENT;
                            case 3:
                            case -2147483645:
                                return MONITOR_STATE_NO_MOVEMENT;
                            // away
                            case 5:
                                return device.realmGet$analyticsShowAway() ? MONITOR_STATE_AWAY : MONITOR_STATE_NO_MOVEMENT;
                            default:
                                return MONITOR_STATE_UNKNOWN;
                        }
                    }
                };

        // combineLatest waits for all six sources, and currentDevice and waveformToggled have no
        // defaults, so no monitor state is produced until the repository supplies a device and the
        // vitals flag; the map only logs.
        addDisposable(Observable.combineLatest(
                currentDevice, deviceConnected, respirationSensorState, waveformToggled,
                playlistActive, standbyMode, monitorStateFunction)
                .distinctUntilChanged().map(i -> {
                    Timber.d("1ST CONNECTION: monitor state: %s", i);
                    return i;
                })
                .subscribe(monitorState::onNext));

        // Seeded false so the video-state combine can run before any server check completes.
        final BehaviorSubject<Boolean> isOfflineSubject = BehaviorSubject.createDefault(false);

        // Each change into a failure video state asks the server for the current device's record;
        // errors are routed to ErrorHandlerFunction through onErrorResumeNext.
        addDisposable(videoState.distinctUntilChanged()
                .filter(videoState -> videoState == VIDEO_STATE_DISCONNECTED ||
                        videoState == VIDEO_STATE_UNABLE_TO_CONNECT ||
                        videoState == VIDEO_STATE_OFFLINE ||
                        videoState == VIDEO_STATE_VIDEO_DISCONNECTED)
                .withLatestFrom(currentDevice, (videoState, device) -> {
                    Timber.d("video state: %s. either disconnected, unable to connect, or offline", videoState);
                    return device.realmGet$deviceId();
                })
                .flatMapSingle(deviceId -> {
                    Timber.d("device could not connect or is disconnected - check connection status");
                    return client.device(deviceId).onErrorResumeNext(new ErrorHandlerFunction<>());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(result -> {
                    // The result counts as offline only when connectionStatus equals
                    // "disconnected"; a null status gives false.
                    if (result.device.connectionStatus != null) {
                        Timber.d("CONNECTION STATUS = %s", result.device.connectionStatus);
                    }
                    return result.device.connectionStatus != null && result.device.connectionStatus.equals("disconnected");
                })
                .subscribe(isOffline -> {
                    Timber.d("is offline: %s", isOffline);
                    isOfflineSubject.onNext(isOffline);
                }));

        // Computes the video state from the current device, the latest peer status, the microphone
        // grant and the server offline flag; the distinctUntilChanged on the offline flag means a
        // repeated server answer does not re-run this combine.
        addDisposable(
                Observable.combineLatest(
                        currentDevice, // current monitor
                        statusSubject, // peer connection status
                        recordAudioGrantedSubject,
                        isOfflineSubject.distinctUntilChanged(),
                        DeviceStatusAudio::new)
                        // ignore statuses whose device id isn't the current device
                        .filter(deviceStatusAudio -> {
                            Timber.d("filtering device status audio: %s <-> %s",
                                    deviceStatusAudio.device.realmGet$deviceId(),
                                    deviceStatusAudio.status.deviceId);
                            return deviceStatusAudio.device.realmGet$deviceId()
                                    .equals(deviceStatusAudio.status.deviceId);
                        })
                        .map(deviceStatusAudio -> {
                            Device device = deviceStatusAudio.device;
                            PeerConnectionStatus status = deviceStatusAudio.status;
                            boolean hasRecordAudioPermission = deviceStatusAudio.isRecordAudioGranted;
                            Timber.d("current device: %s received status: %s for device: %s with mic: %s",
                                    device.realmGet$deviceId(), status.status, status.deviceId, hasRecordAudioPermission);

                            // Same critical-update rule as the monitor state: always outside
                            // onboarding, and during onboarding only if honorDuringOnboardROI is
                            // set.
                            if (device.realmGet$criticalUpdateInProgress() &&
                                    ((!isInOnboarding) ||
                                    (isInOnboarding && device.realmGet$honorDuringOnboardROI()))) {
                                return VIDEO_STATE_UPDATE;
                            } else if (status.status == 2) {
                                return VIDEO_STATE_STANDBY;
                            } else if (status.status == 0 || status.status == 7) {
                                return VIDEO_STATE_LOADING;
                            } else if (!hasRecordAudioPermission) {
                                return VIDEO_STATE_NO_MICROPHONE;
                            } else if (status.status != 5 && deviceStatusAudio.isOffline) {
                                return VIDEO_STATE_OFFLINE;
                            } else if (status.status == 4) {
                                return VIDEO_STATE_VIDEO_DISCONNECTED;
                            } else if (status.status == 6) {
                                return VIDEO_STATE_UNABLE_TO_CONNECT;
                            } else if (device.realmGet$ipAddress() != null && status.status == 5) {
                                return VIDEO_STATE_ONLINE;
                            }
                            // Reached for statuses not matched above, such as 1 or 3, and for
                            // status 5 when the device has no IP address.
                            return VIDEO_STATE_DISCONNECTED;
                        })
                        .distinctUntilChanged()
                        .subscribe(videoState -> {
                            Timber.d("video state: %s", videoState);
                            this.videoState.onNext(videoState);
                        })
        );

        // Filled from repository.isUsingCelsius further down; created empty, so the client
        // temperature path waits for it.
        BehaviorSubject<Boolean> isUsingCelsiusSubject = BehaviorSubject.create();

        // Client packets also set temperature; unlike the repository path this uses combineLatest,
        // so changing the unit re-emits the last reading converted, and 0 again stays unconverted.
        addDisposable(Observable.combineLatest(
                temperatureData,
                isUsingCelsiusSubject,
                (temperature, isCelsius) -> {
                    if (temperature.temperature == 0) {
                        return temperature.temperature;
                    } else if (isCelsius) {
                        return temperature.temperature;
                    } else {
                        return (float) Conversions.celsiusToFahrenheit(temperature.temperature);
                    }
                })
                .subscribe(temperature::onNext));

        addDisposable(temperatureData.map(t -> t.humidity).subscribe(humidity::onNext));

        // The temperature and humidity values are not used in the result; they only make the flag
        // wait until both readings exist.
        addDisposable(
                Observable.<Float, Float, Device, Boolean, Boolean, Boolean, Boolean>combineLatest(
                        temperature, // temperature
                        humidity, // humidity
                        currentDevice, // current monitor
                        deviceConnecting,
                        deviceConnected,
                        standbyMode,
                        (temperature, humidity, device, deviceConnecting, deviceConnected, standbyMode) ->
                                device.realmGet$ipAddress() != null && !deviceConnecting && deviceConnected && !standbyMode)
                        .subscribe(showTemperature::onNext)
        );

        // send valid respiration status to the repository
        addDisposable(validRespirationData
                .withLatestFrom(currentDevice, (packet, currentDevice) -> {
                    String babyName = currentDevice.realmGet$subjectName();
                    DateTime start = new DateTime().minusSeconds(packet.elapsedSeconds);
                    return new RespirationStatus(babyName, packet.sensorState, start);
                })
                .subscribe(repository::addRespirationStatus)
        );

        // Filled from the repository's hide-info flags further down and read by the mute pipeline.
        BehaviorSubject<Boolean> hideBackgroundAudio = BehaviorSubject.create();
        BehaviorSubject<Boolean> hideForegroundAudio = BehaviorSubject.create();

        // Each click moves the audio mode one step: off becomes background, background becomes
        // foreground, foreground becomes off. An unrecognised mode keeps its value with the
        // speaker set off.
        addDisposable(clickMute
                .withLatestFrom(
                        audioModeSubject,
                        hideForegroundAudio,
                        hideBackgroundAudio, (clicked, audioMode, hideForeground, hideBackground) -> {
                            return new AudioState(audioMode, hideForeground, hideBackground);
                        })
                .subscribe(state -> {
                    boolean isOn = false;
                    String nextAudioMode = state.audioMode;
                    switch (state.audioMode) {
                        case "background":
                            isOn = true;
                            nextAudioMode = "foreground";
                            // The info prompt for the mode being entered is shown unless the user
                            // chose to hide it.
                            if (!state.hideForegroundAudio) showForegroundAudioInfoSubject.onNext(true);
                            break;
                        case "off":
                            isOn = true;
                            nextAudioMode = "background";
                            if (!state.hideBackgroundAudio) showBackgroundAudioInfoSubject.onNext(true);
                            break;
                        case "foreground":
                            isOn = false;
                            nextAudioMode = "off";
                            break;
                    }

                    Timber.d("changing audio mode from %s to %s", state.audioMode, nextAudioMode);

                    Map<String, String> data = new HashMap<>();
                    data.put("On", String.valueOf(isOn));
                    data.put("Mode", nextAudioMode);
                    application.analytics().logEvent("Monitor_Button_Sound", data);
                    Timber.d("setting speaker to: %s", isOn);
                    // Speaker is on for background and foreground, off for off; background audio
                    // is enabled only when the next mode is "background".
                    application.peerConnectionClient().setSpeaker(isOn);
                    Timber.d("setting background to: %s", nextAudioMode.equals("background"));
                    repository.setBackgroundAudioEnabled(nextAudioMode.equals("background"));
                })
        );

        addDisposable(clickMic
                .withLatestFrom(microphone, (clicked, isOn) -> isOn)
                .subscribe(isOn -> {
                    application.analytics().logEvent("Monitor_Button_Mic");
                    repository.setTalking(!isOn);
                })
        );

        // The microphone subject mirrors the repository flag, and observePeerConnection forwards
        // changes to the client.
        addDisposable(repository.isTalking().subscribe(microphone::onNext));

        // Each true restarts a 30 second timer; when it runs out, talking is set false. Falses are
        // filtered out before debounce, so turning off early does not cancel the pending reset.
        addDisposable(repository.isTalking()
                .filter(microphoneOn -> microphoneOn)
                .debounce(30, TimeUnit.SECONDS)
                .subscribe(microphoneOn -> {
                    Timber.d("------ reset mic");
                    repository.setTalking(false);
                })
        );

        addDisposable(repository.isTalking()
                .filter(microphoneOn -> microphoneOn)
                .subscribe(microphoneOn -> microphoneStartedSubject.onNext(new DateTime())));

        // Stores the opposite of the current playlist flag; the new value returns through
        // repository.isPlaylistActive.
        addDisposable(clickPlaylist
                .withLatestFrom(playlistActive, (clicked, isActive) -> isActive)
                .subscribe(isActive -> {
                    application.analytics().logEvent("Monitor_Button_Music");
                    repository.setPlaylistActive(!isActive);
                })
        );

        addDisposable(repository.isPlaylistActive().subscribe(playlistActive::onNext));

        addDisposable(toggleWaveform
                .withLatestFrom(repository.isTrackingVitals(), (clicked, isTracking) -> !isTracking)
                .subscribe(isTracking -> {
                    Map<String, String> data = new HashMap<>();
                    data.put("On", String.valueOf(isTracking));
                    application.analytics().logEvent("Monitor_Button_Vitals", data);
                    repository.setTrackingVitals(isTracking);
                })
        );
        addDisposable(repository.isTrackingVitals().subscribe(waveformToggled::onNext));

        // A status for another device is replaced with status 0 for the current one, so it reads
        // as not in standby; only status 2 means standby.
        Observable<Boolean> standbyFromStatus = statusSubject
                .withLatestFrom(currentDevice, (status, currentDevice) -> {
                    if (!currentDevice.realmGet$deviceId().equals(status.deviceId)) {
                        return new PeerConnectionStatus(
                                currentDevice.realmGet$deviceId(), 0);
                    } else {
                        return status;
                    }
                })
                .map(status -> status.status == 2);
        addDisposable(standbyFromStatus.subscribe(standbyMode::onNext));

        // Holds the repository's current device id for pairing with connectedToHost.
        BehaviorSubject<String> currentDeviceIdSubject = BehaviorSubject.create();
        addDisposable(repository.currentDeviceId().subscribe(currentDeviceIdSubject::onNext));

        // Video is shown only while the current device's status is 5; statuses for other devices
        // count as 0 and hide it.
        addDisposable(statusSubject
                .withLatestFrom(currentDevice, (status, currentDevice) -> {
                    if (!currentDevice.realmGet$deviceId().equals(status.deviceId)) {
                        return new PeerConnectionStatus(
                                currentDevice.realmGet$deviceId(), 0);
                    } else {
                        return status;
                    }
                })
                .map(status -> status.status == 5)
                .distinctUntilChanged()
                .subscribe(showVideo::onNext)
        );

        addDisposable(
                connectedToHost.withLatestFrom(
                        currentDeviceIdSubject,
                        Repository.DeviceHost::new)
                .subscribe(repository::setDeviceHost)
        );

        // The repository is the main source of currentDevice; the reconnect pipeline below also
        // re-emits it.
        addDisposable(repository.currentDevice().subscribe(currentDevice::onNext));

        addDisposable(
                currentDevice
                        .filter(device -> device.realmGet$hostname() != null)
                        .map(Device::realmGet$hostname)
                        .subscribe(hostname::onNext)
        );

        // Controls show only with no critical update, a connected device and standby off.
        addDisposable(
                Observable.<Device, Boolean, Boolean, Boolean> combineLatest(
                        currentDevice,
                        deviceConnected,
                        standbyMode,
                        (device, isConnected, standbyMode) ->
                                !device.realmGet$criticalUpdateInProgress() && isConnected && !standbyMode)
                        .subscribe(showDeviceControls::onNext)
        );

        // Emits false each time the connection flag changes to false; the seeded true is filtered
        // out.
        addDisposable(
                deviceConnected
                        .distinctUntilChanged()
                        .filter(deviceConnected -> !deviceConnected)
                        .subscribe(disconnect::onNext)
        );

        // When the flag changes back to true, the latest device is emitted again so every pipeline
        // combining currentDevice recomputes; the seeded true is only re-emitted if a device is
        // already present.
        addDisposable(
                deviceConnected
                        .distinctUntilChanged()
                        .filter(deviceConnected -> deviceConnected)
                        .withLatestFrom(currentDevice, (isConnected, device) -> device)
                        .subscribe(currentDevice::onNext)
        );

        addDisposable(repository.isUsingCelsius().subscribe(isUsingCelsiusSubject::onNext));

        // Status 0 sets connecting true and connected false; statuses 1 and 6 set both false; any
        // other status, such as 5, sets connecting false and connected true.
        addDisposable(
                statusSubject
                        .withLatestFrom(currentDevice, (status, currentDevice) -> {
                            if (!currentDevice.realmGet$deviceId().equals(status.deviceId)) {
                                return new PeerConnectionStatus(
                                        currentDevice.realmGet$deviceId(), 0);
                            } else {
                                return status;
                            }
                        })
                        .distinctUntilChanged()
                        .subscribe(status -> {
                                    deviceConnecting.onNext(status.status == 0);
                                    deviceConnected.onNext(status.status != 1 &&
                                            status.status != 0 &&
                                            status.status != 6);
                                }
                        )
        );

        // Screenshots pass only when their device id matches the current device and video is
        // LOADING. Because that filter runs first, successive items reaching distinctUntilChanged
        // differ only when the device id changes, so later screenshots for the same device are
        // dropped.
        addDisposable(Observable.combineLatest(
                repository.screenshot(),
                videoState,
                repository.currentDeviceId(),
                ScreenshotVideoStateDeviceId::new)
                .filter(v -> v.screenshot.deviceId != null && v.screenshot.deviceId.equals(v.deviceId) && v.videoState == VIDEO_STATE_LOADING)
                .distinctUntilChanged(
                        (oldValue, newValue) ->
                                oldValue.videoState == newValue.videoState &&
                                        oldValue.deviceId.equals(newValue.deviceId))
                .filter(v -> v.screenshot.bitmap != null)
                .map(v -> v.screenshot.bitmap)
                .filter(bitmap -> !bitmap.isRecycled())
                .map(bitmap -> {
                    // The blur writes into a mutable copy, leaving the source bitmap to be
                    // recycled once the result is published.
                    Bitmap outputBitmap = bitmap.copy(bitmap.getConfig(), true);

                    // If either RenderScript object is null, the unblurred copy is used.
                    if (renderScript != null && scriptIntrinsicBlur != null) {

                        final Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
                        final Allocation output = Allocation.createTyped(renderScript, input.getType());

                        scriptIntrinsicBlur.setInput(input);
                        scriptIntrinsicBlur.forEach(output);
                        output.copyTo(outputBitmap);

                        // Both allocations are destroyed after each frame so they are not kept per
                        // screenshot.
                        output.destroy();
                        input.destroy();
                    }
                    // The original travels with the blurred copy so it can be recycled on the main
                    // thread after the copy is published.
                    return new Pair<>(bitmap, outputBitmap);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmapPair -> {
                    lastStillFrame.onNext(bitmapPair.second);
                    bitmapPair.first.recycle();
                }));

        // session status indicator
        addDisposable(Observable.combineLatest(
                repository.currentUser(),
                repository.fps(),
                fpsSubject,
                isLocalRendezvousSubject,
                (user, noFps, fps, isLocalRendezvous) -> {
                    if (user.isAdmin()) {
                        if (noFps) {
                            if (isLocalRendezvous == 1) {
                                return fps + " FPS-L";
                            }
                            if (isLocalRendezvous == 0) {
                                return fps + " FPS-R";
                            }
                            return fps + " FPS";
                        } else {
                            if (fps.equals("0")) {
                                return "LIVE";
                            } else {
                                return "LIVE";
                            }
                        }
                    } else {
                        if (fps.equals("0")) {
                            return "LIVE";
                        } else {
                            return "LIVE";
                        }
                    }
                })
                .distinctUntilChanged()
                .subscribe(statusIndicatorSubject::onNext));

        // Receives distinct video quality values from the repository for the signal-strength
        // combine.
        BehaviorSubject<Integer> videoQualitySubject = BehaviorSubject.create();

        addDisposable(
                repository.videoQuality()
                        .distinctUntilChanged()
                        .map(videoQuality -> {
                            Timber.d("Video quality changed: %s", videoQuality);
                            return videoQuality;
                        })
                        .subscribe(videoQualitySubject::onNext));

        // signal strength
        addDisposable(
                Observable.combineLatest(
                    videoQualitySubject,
                    fpsSubject,
                    (videoQuality, fps) -> {
                        int fpsCount = Integer.parseInt(fps);
                        return new SignalStrength(videoQuality, fpsCount >= 12);
                    })
                    .subscribe(signalStrengthSubject::onNext));

        // session live indicator
        addDisposable(fpsSubject
                    .distinctUntilChanged()
                    .filter(fps -> fps.equals("0"))
                    .debounce(5, TimeUnit.SECONDS)
                    .map(fps -> false)
                    .subscribe(isLiveSubject::onNext));

        // Any change to a non-zero fps sets live true at once.
        addDisposable(fpsSubject
                .distinctUntilChanged()
                .filter(fps -> !fps.equals("0"))
                .map(fps -> true)
                .subscribe(isLiveSubject::onNext));

        // Every resume asks the repository to fetch devices again.
        addDisposable(isActive.filter(active -> active).subscribe(isActive -> repository.startFetchDevices()));

        // With no device, both states are set directly, bypassing the combine pipelines that need
        // a device.
        addDisposable(repository.currentDeviceWrapper()
                .filter(deviceWrapper -> deviceWrapper.device == null)
                .subscribe(deviceWrapper -> {
                    monitorState.onNext(MONITOR_STATE_OFFLINE);
                    videoState.onNext(VIDEO_STATE_DISCONNECTED);
                }));

        BehaviorSubject<DeviceUser> deviceUserSubject = BehaviorSubject.create();
        BehaviorSubject<Boolean> isActiveSubject = BehaviorSubject.create();
        // Seeded true so the credential combine can emit before the first service connection; it
        // is only a trigger and is not passed on.
        BehaviorSubject<Boolean> isServiceConnectedSubject = BehaviorSubject.createDefault(true);

        // On each connection the client's streams are attached if not already observed, the view
        // is asked for its renderer and the client connects.
        addDisposable(repository.serviceConnected()
                .filter(isConnected -> isConnected)
                .subscribe(isConnected -> {
                    Timber.d("1ST CONNECTION: service is connected");
                    observePeerConnection();
                    getRemoteVideoViewSubject.onNext(true);
                    application.peerConnectionClient().connect();
                    isServiceConnectedSubject.onNext(true);
                }));

        addDisposable(repository.hideForegroundAudioInfo().subscribe(hideForegroundAudio::onNext));
        addDisposable(repository.hideBackgroundAudioInfo().subscribe(hideBackgroundAudio::onNext));
        addDisposable(repository.viewedInfomercial().subscribe(hideInfomercialBadgeSubject::onNext));
        addDisposable(repository.hideInfomercialButton().subscribe(hideInfomercialButtonSubject::onNext));

        // distinctUntilChanged drops a grant that repeats the createDefault(true) seed, and
        // skip(1) the seed itself, so this fires only when permission goes from denied to granted.
        addDisposable(recordAudioGrantedSubject.distinctUntilChanged()
                .skip(1)
                .filter(hasRecordAudioPermission -> hasRecordAudioPermission)
                .subscribe(hasRecordAudioPermission -> {
                    Timber.d("audio granted - reconnect");
                    reconnect();
                }));

        // A new device/user pair is passed on only when compareTo reports it differs from the
        // previous one.
        addDisposable(Observable.combineLatest(
                repository.currentDeviceWrapper(),
                repository.currentUser(),
                DeviceUser::new)
                .distinctUntilChanged((u1, u2) -> u1.compareTo(u2) == 0)
                .subscribe(deviceUserSubject::onNext));

        addDisposable(isActive.distinctUntilChanged()
                .subscribe(isActiveSubject::onNext));

        // Calls setCredentials again whenever any of the eight sources changes, but only while
        // active, with a device present, and when the device's access is not "none".
        addDisposable(Observable.combineLatest(
                deviceUserSubject,
                isActiveSubject,
                repository.localSsid(),
                isServiceConnectedSubject,
                repository.ipv6(),
                repository.rendezvous(),
                repository.testSignalServer(),
                repository.ipAddress(),
                (deviceUser, isEnabled, ssid, isServiceConnected, ipv6, rendezvous, testSignalServer, ipAddress) ->
                        new DeviceUserEnabledSsid(deviceUser, isEnabled, ssid, ipv6, rendezvous, testSignalServer, ipAddress))
                .filter(data -> data.isEnabled)
                .filter(data -> data.deviceUser.deviceWrapper.device != null)
                // skip devices whose deviceAccess is none
                .filter(data -> {
                    // A null access value is treated as allowed.
                    if (data.deviceUser.deviceWrapper.device.realmGet$deviceAccess() == null) {
                        return true;
                    }
                    return !data.deviceUser.deviceWrapper.device.realmGet$deviceAccess().equals("none");
                })
                .subscribe(data -> {
                    if (application.peerConnectionClient() != null) {
                        String phoneSsid = data.ssid;
                        String monitorSsid = data.deviceUser.deviceWrapper.device.realmGet$ssid();
                        // Both SSIDs go through WifiFilterUtil.filter before they are logged and
                        // passed to the client.
                        phoneSsid = WifiFilterUtil.filter(phoneSsid);
                        monitorSsid = WifiFilterUtil.filter(monitorSsid);

                        Timber.d("comparing ssid local %s to remote %s", phoneSsid, monitorSsid);

                        Timber.d("1ST CONNECTION: monitor has a device, set credentials");
                        // IPv6 is used only when the phone reports it and the device allows it.
                        boolean isIpv6 = data.ipv6 && data.deviceUser.deviceWrapper.device.realmGet$allowIpv6();

                        // Only the exact string "connected" marks the device connected; any other
                        // non-null value means not connected, and a missing value is treated as
                        // connected.
                        boolean isConnected;
                        if (data.deviceUser.deviceWrapper.device.realmGet$connectionStatus() != null) {
                            isConnected = data.deviceUser.deviceWrapper.device.realmGet$connectionStatus().equals("connected");
                        }
                        else {
                            isConnected = true;
                        }

                        String localIp = data.ipAddress.ipAddress;

                        application.peerConnectionClient().setCredentials(
                                data.deviceUser.user.realmGet$userId(),
                                data.deviceUser.deviceWrapper.device.realmGet$deviceId(),
                                data.deviceUser.deviceWrapper.device.realmGet$fingerprint(),
                                data.deviceUser.deviceWrapper.device.realmGet$nonce(),
                                data.deviceUser.deviceWrapper.device.realmGet$isPairedSecure(),
                                data.deviceUser.deviceWrapper.device.realmGet$criticalUpdateInProgress(),
                                data.deviceUser.deviceWrapper.device.otaUpdate().isForced(),
                                localIp,
                                data.deviceUser.deviceWrapper.device.realmGet$rendCert(),
                                phoneSsid,
                                monitorSsid,
                                isIpv6,
                                data.rendezvous,
                                data.testSignalServer,
                                isConnected,
                                data.deviceUser.deviceWrapper.device.realmGet$useNACK());
                    }
                }));

        // Each resume triggers a badge fetch, which the pipeline below still skips when the device
        // id has not changed.
        addDisposable(isActive.filter(isActive -> isActive).subscribe(isActive -> {
            Timber.d("monitor is active - fetch badge info");
            updateBadgeInfoSubject.onNext(true);
        }));

        // Fetches the notification count for the current device when its infocenter flag is set. A
        // token error is logged and swallowed, so no request is made; request errors are routed to
        // ErrorHandlerFunction.
        addDisposable(Observable.combineLatest(
                updateBadgeInfoSubject,
                repository.currentDevice(),
                (trigger, device) -> device)
                .filter(currentDevice -> currentDevice != null && currentDevice.realmGet$infocenter())
                .map(currentDevice -> currentDevice.realmGet$deviceId())
                .distinctUntilChanged()
                .flatMap(monitorId -> application.cognitoToken()
                        .doOnError(error -> Timber.e("token error: %s", error.getLocalizedMessage()))
                        .onErrorResumeNext(Observable.empty())
                        .map(token -> new Pair<>(monitorId, token)))
                .flatMapSingle(data -> {
                    Timber.d("fetch notifications from monitor: %s", data.first);
                    return application.mikucareClient().getNotificationCount(
                            data.first,
                            data.second,
                            "android",
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            "1.4.1",
                            Build.MANUFACTURER,
                            Locale.getDefault().getLanguage())
                            .onErrorResumeNext(new ErrorHandlerFunction<>());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The response's display flag, unread count and color become the badge shown
                    // by the view.
                    InfoCenterBadge badgeInfo = new InfoCenterBadge(
                            response.display,
                            response.unread_count,
                            response.color);
                    badgeInfoSubject.onNext(badgeInfo);
                }));

        addDisposable(currentDevice.map(device -> device.realmGet$pinchToZoom())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(enablePinchToZoomSubject::onNext));

        // Each change of current device id asks the view to reset its zoom.
        addDisposable(repository.currentDeviceId()
                .distinctUntilChanged()
                .map(deviceId -> true)
                .subscribe(resetZoomSubject::onNext));

        addDisposable(toggleBottomSheetSubject
                .withLatestFrom(repository.monitorBottomSheet(), (cliekd, isExpanded) -> !isExpanded)
                .subscribe(repository::toggleMonitorBottomSheet));

        addDisposable(currentDevice.map(device -> {
            Timber.d("current device infocenter = %s", device.realmGet$infocenter());
            return device.realmGet$infocenter();
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(showInfocenterSubject::onNext));

        // Logs the current device's access mode on each resume, using "full" when the device has
        // none.
        addDisposable(isActive
                .filter(isActive -> isActive)
                .withLatestFrom(currentDevice, (isActive, device) -> {
                    if (device.realmGet$deviceAccess() != null) {
                        return device.realmGet$deviceAccess();
                    }
                    return "full";
                })
                .subscribe(deviceAccess -> {
                    Map<String, String> data = new HashMap<>();
                    data.put("type", deviceAccess);
                    application.analytics().logEvent("Monitor_Mode", data);
                }));

        // This runs again when the service connects. A client that is already observed is not
        // subscribed a second time.
        observePeerConnection();
    }

    /**
     * Subscribes only when the application has a client and it is a different instance from the
     * one already observed; subscriptions to an earlier client stay registered with addDisposable.
     */
    private void observePeerConnection() {

        if (application.peerConnectionClient() != null
                && application.peerConnectionClient() != observedPeerConnectionClient) {
            observedPeerConnectionClient = application.peerConnectionClient();
            // monitor service observables
            addDisposable(application.peerConnectionClient().respirationData()
                    .subscribe(respirationData::onNext));
            addDisposable(application.peerConnectionClient().temperatureData()
                    .subscribe(temperatureData::onNext));
            addDisposable(application.peerConnectionClient().status().subscribe(peerConnectionStatus -> {
                Timber.d("status changed to device=%s status=%d",
                        peerConnectionStatus.deviceId,
                        peerConnectionStatus.status);
                statusSubject.onNext(peerConnectionStatus);
            }));
            // Speaker on with background audio enabled gives "background", speaker on without it
            // "foreground", speaker off "off"; these are the strings the mute pipeline cycles
            // through.
            addDisposable(Observable.combineLatest(
                    application.peerConnectionClient().isSpeakerOn(),
                    repository.isBackgroundAudioEnabled(),
                    (speakerOn, backgroundAudioEnabled) -> {
                        Timber.d("getting audio isOn:%s isBackground:%s", speakerOn, backgroundAudioEnabled);
                        if (speakerOn) {
                            if (backgroundAudioEnabled) {
                                return "background";
                            } else {
                                return "foreground";
                            }
                        } else {
                            return "off";
                        }
                    })
                    .subscribe(audioModeSubject::onNext));

            addDisposable(application.peerConnectionClient().fps().subscribe(fpsSubject::onNext));
            addDisposable(application.peerConnectionClient().isLocalRendezvous().subscribe(isLocalRendezvousSubject::onNext));

            // Forwards a microphone change only when it differs from the client's current state;
            // the method reference binds to the client present when this subscription is made.
            addDisposable(microphone.filter(isOn ->
                    application.peerConnectionClient() != null &&
                            isOn != application.peerConnectionClient().isMicrophoneOn())
                    .subscribe(application.peerConnectionClient()::setMicrophone));
        }
    }


    /**
     * Holds one result of the video-state combine; the constructor argument order matches the
     * combineLatest sources.
     */
    public static class DeviceStatusAudio {
        public final Device device;
        public final PeerConnectionStatus status;
        public final boolean isRecordAudioGranted;
        public final boolean isOffline;

        public DeviceStatusAudio(Device device, PeerConnectionStatus status, boolean isRecordAudioGranted, boolean isOffline) {
            this.device = device;
            this.status = status;
            this.isRecordAudioGranted = isRecordAudioGranted;
            this.isOffline = isOffline;
        }
    }

    /**
     * Sent to the repository for every valid respiration packet; start is derived from the
     * packet's elapsed seconds.
     */
    public static class RespirationStatus {
        public final String babyName;
        final int sensorState;
        public final DateTime start;

        public RespirationStatus(String babyName, int sensorState, DateTime start) {
            this.babyName = babyName;
            this.sensorState = sensorState;
            this.start = start;
        }
    }

    /**
     * Pairs a client temperature packet with the id of the device current when it arrived.
     */
    public static class DeviceTemperature {
        public final String deviceId;
        public final TemperaturePacket packet;

        public DeviceTemperature(String deviceId, TemperaturePacket packet) {
            this.deviceId = deviceId;
            this.packet = packet;
        }
    }

    /**
     * Snapshot of the audio mode and both hide flags taken at the moment of a mute click.
     */
    public static class AudioState {
        public final String audioMode;
        public final boolean hideForegroundAudio;
        public final boolean hideBackgroundAudio;

        public AudioState(String audioMode, boolean hideForegroundAudio, boolean hideBackgroundAudio) {
            this.audioMode = audioMode;
            this.hideForegroundAudio = hideForegroundAudio;
            this.hideBackgroundAudio = hideBackgroundAudio;
        }
    }

    /**
     * videoQuality comes from the repository, and isLive is true when the parsed fps is at least
     * 12.
     */
    public static class SignalStrength {
        public final int videoQuality;
        public final boolean isLive;

        public SignalStrength(int videoQuality, boolean isLive) {
            this.videoQuality = videoQuality;
            this.isLive = isLive;
        }
    }

    /**
     * Built from a notification-count response; the fields are mutable, unlike the other holders
     * here.
     */
    public static class InfoCenterBadge {
        public boolean isVisible;
        public int count;
        public String color;

        public InfoCenterBadge(boolean isVisible, int count, String color) {
            this.isVisible = isVisible;
            this.count = count;
            this.color = color;
        }
    }
}
