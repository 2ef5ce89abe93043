/*
 * Keeps one WebSocket link to a camera, built from the values given to setCredentials, and turns
 * its traffic into Rx subjects that screens subscribe to. connect and reopen start the link
 * through open; the inner Listener calls back on OkHttp's threads into synchronized onOpen,
 * onText, onBinary and onClosed, which ignore any socket other than the current one. Request
 * methods serialize a request with GSON and send it only while a socket exists. A one-second tick
 * publishes the frame rate and recomputes the status, and a silence timer cancels a quiet link,
 * after which onClosed schedules a reconnect while the link is wanted and not rejected.
 */
package com.taldalio.mikucare.pipe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.libs.utils.WifiFilterUtil;
import com.taldalio.mikucare.models.CribCorners;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceSensitivity;
import com.taldalio.mikucare.models.OptionalLong;
import com.taldalio.mikucare.models.Playlist;
import com.taldalio.mikucare.models.SelectedSong;
import com.taldalio.mikucare.models.WifiNetworkScan;
import com.taldalio.mikucare.pipe.data.AlarmPacket;
import com.taldalio.mikucare.pipe.data.ApiPacket;
import com.taldalio.mikucare.pipe.data.BasebandPacket;
import com.taldalio.mikucare.pipe.data.HeartbeatPacket;
import com.taldalio.mikucare.pipe.data.RespirationPacket;
import com.taldalio.mikucare.pipe.data.Screenshot;
import com.taldalio.mikucare.pipe.data.SleepPacket;
import com.taldalio.mikucare.pipe.data.TemperaturePacket;
import com.taldalio.mikucare.pipe.util.ByteBufferUtils;
import com.taldalio.mikucare.pipe.util.ConnectionTimer;
import com.taldalio.mikucare.services.requests.MikuApiDeleteNetworkRequest;
import com.taldalio.mikucare.services.requests.MikuApiRequest;
import com.taldalio.mikucare.services.requests.MikuApiSensitivityRequest;
import com.taldalio.mikucare.services.requests.MikuAvRequest;
import com.taldalio.mikucare.services.requests.PlayMusicRequest;
import com.taldalio.mikucare.viewmodels.data.DeviceUserEnabledSsid;
import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import timber.log.Timber;

/**
 * The live link to one camera: a WebSocket to the camera itself (local rendezvous, on the LAN) or
 * to the signal server that relays it (remote rendezvous). Text messages carry JSON: the requests
 * of services.requests, and from the camera ApiPacket answers, HeartbeatPacket ("type":
 * "heartbeat") and AlarmPacket (any other "type"). Binary messages start with one tag byte: 'V' a
 * JPEG video frame, 'R' RespirationPacket, 'T' TemperaturePacket, 'S' SleepPacket, 'B'
 * BasebandPacket, the packets in little-endian byte order. The link carries no sound: speaker,
 * microphone and volume are the app's flags and requests to the camera.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";

    private static final String SIGNAL_URL = "https://signal.vendor.example/";
    private static final String TEST_SIGNAL_URL = "https://signal-dev.vendor.example/";
    /**
     * When set, this system property replaces the signal server address (a ws:// or http:// base
     * such as "http://127.0.0.1:8080/").
     */
    private static final String SIGNAL_URL_PROPERTY = "mikucare.signal.url";
    /**
     * Port of the camera's pipe endpoint when the link goes straight to its local address.
     */
    private static final int LOCAL_PIPE_PORT = 44400;
    /**
     * Response header whose value onOpen compares with the paired fingerprint.
     */
    private static final String FINGERPRINT_HEADER = "X-Device-Fingerprint";
    /**
     * Close code the camera sends when it does not know this app's certificate.
     */
    private static final int CLOSE_FRIEND_REQUIRED = 4001;
    private static final String REQUESTCODE_REBOOT = "reboot";

    /**
     * The WebSocket normal-closure code, used for every close this class starts.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    /**
     * Wait between a dropped link and the next attempt, while the link is still wanted.
     */
    private static final long RECONNECT_DELAY_SECONDS = 3;
    /**
     * From this many consecutive drops on, a closed link shows FAILED instead of OFFLINE;
     * reconnect attempts go on all the same.
     */
    private static final int MAX_FAILURES = 3;
    /**
     * With video enabled, a gap longer than this since the last frame turns an open link's status
     * into NO_VIDEO.
     */
    private static final long NO_VIDEO_MILLIS = 5_000;

    /**
     * PlayMusicRequest's int sel and dur hide MikuApiRequest's String fields of the same name,
     * which Gson would otherwise see as two JSON fields with one name.
     */
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass() == MikuApiRequest.class
                    && (f.getName().equals("sel") || f.getName().equals("dur"));
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private final Repository repository;
    private final OkHttpClient http;
    /**
     * Every text or binary message pings it; its isConnected stream drives onSilent and is
     * published through isConnected().
     */
    private final ConnectionTimer connectionTimer = new ConnectionTimer(TAG, 5_000, false);
    /**
     * Holds the constructor's two subscriptions until release.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Subjects are serialized because OkHttp's threads, the one-second tick and callers all emit
     * into them; Behavior ones replay their latest value to new subscribers, Publish ones only
     * pass later events.
     */
    private final Subject<PeerConnectionStatus> status = BehaviorSubject.createDefault(new PeerConnectionStatus()).toSerialized();
    private final Subject<RespirationPacket> respirationData = PublishSubject.<RespirationPacket>create().toSerialized();
    /**
     * Fed both by ENVDATA answers and by 'T' binary packets.
     */
    private final Subject<TemperaturePacket> temperatureData = BehaviorSubject.<TemperaturePacket>create().toSerialized();
    private final Subject<AlarmPacket> alarmData = PublishSubject.<AlarmPacket>create().toSerialized();
    private final Subject<Boolean> disconnected = PublishSubject.<Boolean>create().toSerialized();
    private final Subject<Boolean> isSpeakerOn;
    private final Subject<String> fps = BehaviorSubject.createDefault("0").toSerialized();
    private final Subject<Integer> isLocalRendezvous = BehaviorSubject.createDefault(-1).toSerialized();
    private final Subject<OptionalLong> lastFrameTime = BehaviorSubject.createDefault(new OptionalLong(null)).toSerialized();
    private final Subject<Boolean> hasConnected = BehaviorSubject.createDefault(false).toSerialized();
    private final Subject<Boolean> apiAvailable = BehaviorSubject.createDefault(false).toSerialized();
    private final Subject<ApiPacket> apiSuccess = PublishSubject.<ApiPacket>create().toSerialized();
    private final Subject<Playlist> playlist = BehaviorSubject.createDefault(new Playlist()).toSerialized();
    private final Subject<Integer> volume = BehaviorSubject.<Integer>create().toSerialized();
    private final Subject<String> irMode = BehaviorSubject.<String>create().toSerialized();
    private final Subject<Boolean> led = BehaviorSubject.<Boolean>create().toSerialized();
    private final Subject<String> brightness = BehaviorSubject.<String>create().toSerialized();
    private final Subject<DeviceSensitivity> sensitivity = BehaviorSubject.<DeviceSensitivity>create().toSerialized();
    private final Subject<String> otp = PublishSubject.<String>create().toSerialized();
    private final Subject<List<WifiNetworkScan>> savedNetworks = BehaviorSubject.<List<WifiNetworkScan>>create().toSerialized();
    private final Subject<List<WifiNetworkScan>> scannedNetworks = BehaviorSubject.<List<WifiNetworkScan>>create().toSerialized();
    private final Subject<String> friendRequired = PublishSubject.<String>create().toSerialized();
    private final Subject<String> rePairRequired = PublishSubject.<String>create().toSerialized();

    // credentials
    private String userId;
    private String deviceId;
    private String fingerprint;
    /**
     * Pairing nonce sent as a query parameter; cleared once a link opens and the pairing is
     * completed.
     */
    private String nonce;
    /**
     * Only when true is the camera's fingerprint header checked.
     */
    private boolean isPairedSecure;
    /**
     * A critical update or forced OTA; while true no link is opened.
     */
    private boolean isUpdating;
    /**
     * Starts true; setCredentials replaces it, and while false no link is opened.
     */
    private boolean isDeviceConnected = true;
    /**
     * Built by setCredentials; null until then and after hardDisconnect, which keeps open from
     * doing anything.
     */
    private HttpUrl url;

    // link state
    private volatile WebSocket socket;
    /**
     * Volatile because send reads it without the lock; a socket other than this one is a closed or
     * replaced link whose callbacks are ignored.
     */
    private Disposable reconnectTimer;
    /**
     * Whether a screen asked for the link; only then does a drop schedule a reconnect.
     */
    private boolean wanted;
    /**
     * Set by a fingerprint mismatch or the friend-required close; blocks every open until
     * reconnect or changed credentials clear it.
     */
    private boolean rejected;
    /**
     * True between onOpen accepting the socket and its close.
     */
    private boolean isOpen;
    /**
     * Consecutive drops since the last successful open; picks OFFLINE or FAILED in updateStatus.
     */
    private int failures;
    /**
     * Last status published; -1 forces the next computed one to be sent.
     */
    private int currentStatus = -1;
    private boolean standby;
    private boolean sensorUpgrade;
    private int framesThisSecond;
    /**
     * Time of the last shown frame, 0 from each open until the first frame.
     */
    private long lastFrameMillis;
    /**
     * Kept for saveScreenshot and to paint a newly attached renderer at once.
     */
    private Bitmap lastFrame;
    private TextureViewRenderer renderer;

    /**
     * Volatile like the flags below because their setters run without the lock.
     */
    private volatile boolean videoEnabled = true;
    private volatile boolean speakerOn;
    private volatile boolean speakerActive = true;
    private volatile boolean microphoneOn;

    PeerConnectionClient(MikuApplication application) {
        repository = application.repository();
        http = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        // Read before isSpeakerOn is built, so its first value is the saved setting.
        speakerOn = repository.preferences().isSpeakerOn();
        isSpeakerOn = BehaviorSubject.createDefault(speakerOn).toSerialized();

        // A link that stays silent past the timer's threshold is cancelled, which reconnects it.
        disposables.add(connectionTimer.isConnected()
                .filter(isConnected -> !isConnected)
                .subscribe(isConnected -> onSilent()));
        // interval runs on RxJava's computation scheduler, so onSecond takes the lock like the
        // socket callbacks.
        disposables.add(Observable.interval(1, TimeUnit.SECONDS).subscribe(tick -> onSecond()));
    }

    public Observable<PeerConnectionStatus> status() {
        return status;
    }

    public Observable<RespirationPacket> respirationData() {
        return respirationData;
    }

    public Observable<TemperaturePacket> temperatureData() {
        return temperatureData;
    }

    public Observable<AlarmPacket> alarmData() {
        return alarmData;
    }

    /**
     * Emits when the link drops without being asked to.
     */
    public Observable<Boolean> disconnected() {
        return disconnected;
    }

    public Observable<Boolean> isSpeakerOn() {
        return isSpeakerOn;
    }

    /**
     * Video frames received in the last second, as text.
     */
    public Observable<String> fps() {
        return fps;
    }

    /**
     * 1 for a link on the local network, 0 through the signal server, -1 before any credentials.
     */
    public Observable<Integer> isLocalRendezvous() {
        return isLocalRendezvous;
    }

    public Observable<OptionalLong> lastFrameTime() {
        return lastFrameTime;
    }

    /**
     * Whether the link has opened since the credentials last named another device.
     */
    public Observable<Boolean> hasConnected() {
        return hasConnected;
    }

    public Observable<Boolean> isConnected() {
        return connectionTimer.isConnected();
    }

    /**
     * Whether requests can be sent to the camera.
     */
    public Observable<Boolean> apiAvailable() {
        return apiAvailable;
    }

    public Observable<ApiPacket> apiSuccess() {
        return apiSuccess;
    }

    public Observable<Playlist> playlist() {
        return playlist;
    }

    public Observable<Integer> volume() {
        return volume;
    }

    public Observable<String> irMode() {
        return irMode;
    }

    public Observable<Boolean> led() {
        return led;
    }

    public Observable<String> brightness() {
        return brightness;
    }

    public Observable<DeviceSensitivity> sensitivity() {
        return sensitivity;
    }

    public Observable<String> otp() {
        return otp;
    }

    public Observable<List<WifiNetworkScan>> savedNetworks() {
        return savedNetworks;
    }

    public Observable<List<WifiNetworkScan>> scannedNetworks() {
        return scannedNetworks;
    }

    /**
     * Device ids whose camera refused this app's certificate.
     */
    Observable<String> friendRequired() {
        return friendRequired;
    }

    /**
     * Device ids whose camera answered with another fingerprint than the one paired.
     */
    Observable<String> rePairRequired() {
        return rePairRequired;
    }

    /**
     * Takes the link's credentials. The same values again change nothing; another device or
     * address closes the current link and, while a connection is wanted, opens the new one.
     */
    public synchronized void setCredentials(String userId, String deviceId, String fingerprint, String nonce,
                                            boolean isPairedSecure, boolean criticalUpdate, boolean forcedOta,
                                            String localIp, String rendCert, String phoneSsid, String monitorSsid,
                                            boolean ipv6, String rendezvous, boolean testSignalServer,
                                            boolean isConnected, boolean useNACK) {
        // Without a device id nothing is stored or changed.
        if (deviceId == null) {
            return;
        }
        // The local network is used when asked for, or in "auto" when the phone shares the
        // camera's Wi-Fi; an IPv6 address only when IPv6 is allowed.
        boolean hasLocalIp = localIp != null && !localIp.isEmpty() && (ipv6 || !localIp.contains(":"));
        boolean sameNetwork = phoneSsid != null && !phoneSsid.isEmpty() && phoneSsid.equals(monitorSsid);
        // For example rendezvous "auto", an IPv4 localIp and equal SSIDs give a local link;
        // "local" with an IPv6 localIp while ipv6 is false gives a remote one, since hasLocalIp is
        // false.
        boolean isLocal = hasLocalIp && !"remote".equals(rendezvous) && ("local".equals(rendezvous) || sameNetwork);

        HttpUrl.Builder builder;
        if (isLocal) {
            builder = new HttpUrl.Builder().scheme("http").host(localIp).port(LOCAL_PIPE_PORT);
        } else {
            // The system property, when set, wins over both built-in servers.
            String signal = System.getProperty(SIGNAL_URL_PROPERTY, testSignalServer ? TEST_SIGNAL_URL : SIGNAL_URL);
            // HttpUrl parses only http and https, so a ws or wss base is turned into http or
            // https, which OkHttp's newWebSocket accepts.
            builder = HttpUrl.get(signal.replaceFirst("^ws", "http")).newBuilder();
            if (rendCert != null) {
                builder.addQueryParameter("rendcert", rendCert);
            }
        }
        // Both branches end in .../devices/{deviceId}/pipe with user and nack; the remote one may
        // also carry rendcert.
        builder.addPathSegment("devices").addPathSegment(deviceId).addPathSegment("pipe")
                .addQueryParameter("user", userId)
                .addQueryParameter("nack", useNACK ? "1" : "0");
        if (nonce != null) {
            builder.addQueryParameter("nonce", nonce);
        }
        HttpUrl newUrl = builder.build();

        boolean deviceChanged = !deviceId.equals(this.deviceId);
        // A new nonce or rendCert changes the URL and so also restarts the link.
        boolean changed = deviceChanged || !newUrl.equals(url) || !Objects.equals(fingerprint, this.fingerprint);
        if (changed) {
            // closed while the fields still name the old device, whose last frame is kept
            closeLink();
            // A new target gets a clean slate: an earlier rejection or failure count no longer
            // applies.
            rejected = false;
            failures = 0;
        }
        this.userId = userId;
        this.deviceId = deviceId;
        this.fingerprint = fingerprint;
        this.nonce = nonce;
        this.isPairedSecure = isPairedSecure;
        this.isUpdating = criticalUpdate || forcedOta;
        this.isDeviceConnected = isConnected;
        this.url = newUrl;
        // Published on every call, even when nothing changed.
        isLocalRendezvous.onNext(isLocal ? 1 : 0);

        if (deviceChanged) {
            Timber.tag(TAG).d("credentials for device %s", deviceId);
            // With currentStatus at -1 the new device's first status is always published, even if
            // it equals the old device's last one.
            currentStatus = -1;
            standby = false;
            sensorUpgrade = false;
            lastFrame = null;
            hasConnected.onNext(false);
            lastFrameTime.onNext(new OptionalLong(null));
        }
        // An updating or offline device gets no link; updateStatus publishes UPGRADING or OFFLINE
        // for it.
        if (isUpdating || !isDeviceConnected) {
            closeLink();
            updateStatus();
            return;
        }
        // Opens only when a screen wants the link and no socket or pending reconnect exists
        // already.
        if (wanted && socket == null && reconnectTimer == null && !rejected) {
            open();
        }
    }

    /**
     * Same as setCredentials, from the monitor's device, user and network values.
     */
    public void setDeviceUserEnabledSsid(DeviceUserEnabledSsid data) {
        // The ipv6 flag passed on needs both the phone's setting and the device's allowIpv6.
        Device device = data.deviceUser.deviceWrapper.device;
        // A device with no connection status counts as connected.
        boolean isConnected = device.realmGet$connectionStatus() == null
                || device.realmGet$connectionStatus().equals("connected");
        setCredentials(
                data.deviceUser.user.realmGet$userId(),
                device.realmGet$deviceId(),
                device.realmGet$fingerprint(),
                device.realmGet$nonce(),
                device.realmGet$isPairedSecure(),
                device.realmGet$criticalUpdateInProgress(),
                device.otaUpdate().isForced(),
                data.ipAddress != null ? data.ipAddress.ipAddress : null,
                device.realmGet$rendCert(),
                WifiFilterUtil.filter(data.ssid),
                WifiFilterUtil.filter(device.realmGet$ssid()),
                data.ipv6 && device.realmGet$allowIpv6(),
                data.rendezvous,
                data.testSignalServer,
                isConnected,
                device.realmGet$useNACK());
    }

    /**
     * The monitor is showing: the link is wanted, with its video.
     */
    public synchronized void connect() {
        wanted = true;
        // Turning video back on also sends CAMERA_ON when a socket exists.
        if (!videoEnabled) {
            setVideoEnabled(true);
        }
        // A pending reconnect timer is left to do the opening.
        if (socket == null && reconnectTimer == null && !rejected) {
            open();
        }
    }

    /**
     * The monitor is away: its video stops, unless the link carries background audio. The link
     * stays up for the other screens' requests to the camera.
     */
    public synchronized void disconnect() {
        // With the speaker on and background audio allowed, even the video keeps running.
        if (speakerOn && repository.getBackgroundAudioEnabled()) {
            Timber.tag(TAG).d("disconnect: keeping background audio");
            return;
        }
        // Asks the camera to stop video; onFrame also drops frames while disabled.
        setVideoEnabled(false);
    }

    /**
     * Closes the link and keeps the credentials.
     */
    public synchronized void softDisconnect() {
        // Clearing wanted also keeps later setCredentials calls from reopening.
        wanted = false;
        closeLink();
    }

    /**
     * Closes the link and forgets the credentials.
     */
    public synchronized void hardDisconnect() {
        wanted = false;
        closeLink();
        userId = null;
        // With deviceId null updateStatus publishes nothing, and open does nothing until new
        // credentials set url.
        deviceId = null;
        url = null;
        hasConnected.onNext(false);
    }

    public synchronized void closeSocket() {
        closeLink();
    }

    /**
     * Drops the link and everything it reported, as when the device is removed.
     */
    public synchronized void tearDown() {
        hardDisconnect();
        lastFrame = null;
        // -1 makes the next device's first status publish.
        currentStatus = -1;
        playlist.onNext(new Playlist());
        lastFrameTime.onNext(new OptionalLong(null));
    }

    /**
     * A user other than the one of the credentials ends the link.
     */
    public synchronized void changeUser(String userId) {
        // Without stored credentials, or for the same user, nothing happens.
        if (this.userId != null && !this.userId.equals(userId)) {
            hardDisconnect();
        }
    }

    public synchronized void reconnect() {
        wanted = true;
        // Clears a rejection and the failure count, so open is tried at once instead of waiting
        // for the timer.
        rejected = false;
        failures = 0;
        closeLink();
        // open still does nothing without a url or while the device is updating or offline.
        open();
    }

    public void restartSignalClient() {
        reconnect();
    }

    /**
     * Closes the link of the package's service when it goes away.
     */
    synchronized void release() {
        closeLink();
        // Disposing stops the silence watcher and the one-second tick; only the constructor adds
        // them, so after release they cannot be restarted.
        disposables.dispose();
        connectionTimer.stop();
    }

    public synchronized void setRemoteVideoView(TextureViewRenderer remoteVideoView) {
        renderer = remoteVideoView;
        // Paints the last frame at once so a new view is not blank until the next one arrives;
        // null detaches the view.
        if (renderer != null && lastFrame != null) {
            renderer.renderFrame(lastFrame);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        Timber.tag(TAG).d("video enabled: %s", enabled);
        // The flag is kept even when send drops the request; onOpen sends it again once the link
        // is up.
        videoEnabled = enabled;
        send(new MikuAvRequest(enabled ? MikuAvRequest.TYPE_CAMERA_ON : MikuAvRequest.TYPE_CAMERA_OFF));
    }

    public void setSpeaker(boolean on) {
        speakerOn = on;
        // Saved to preferences so the next client starts with the same setting.
        repository.preferences().setSpeakerOn(on);
        isSpeakerOn.onNext(on);
    }

    public boolean getSpeaker() {
        return speakerOn;
    }

    /**
     * Mutes the camera's sound while another screen plays its own, without changing the speaker
     * setting.
     */
    public void setSpeakerActive(boolean active) {
        Timber.tag(TAG).d("speaker active: %s", active);
        speakerActive = active;
    }

    /**
     * Talk-back: the camera plays the phone's microphone, boosted by the WebRTC volume setting.
     */
    public void setMicrophone(boolean on) {
        microphoneOn = on;
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_AUDIO);
        request.state = on ? ApiPacket.STATE_ACTIVE : ApiPacket.STATE_INACTIVE;
        // The preference value goes as text, like every number in these requests.
        request.volboost = String.valueOf(repository.preferences().getWebRTCVolume());
        send(request);
    }

    public boolean isMicrophoneOn() {
        return microphoneOn;
    }

    public void setStandbyMode(boolean on) {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_STANDBY);
        request.state = on ? ApiPacket.STATE_ACTIVE : ApiPacket.STATE_INACTIVE;
        send(request);
    }

    public void getAudioStatus() {
        send(new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_AUDIO));
    }

    public void setVolume(int level) {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_AUDIO);
        request.volume = String.valueOf(level);
        send(request);
    }

    public void getMusicStatus() {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_MUSIC_CONTROL);
        request.cmd = "status";
        send(request);
    }

    public void playMusic(int index, int duration) {
        send(new PlayMusicRequest(newRequestId(), ApiPacket.REQUESTCODE_MUSIC_CONTROL, "play", index, duration));
    }

    public void stopMusic() {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_MUSIC_CONTROL);
        request.cmd = "stop";
        send(request);
    }

    public void getSensitivity() {
        send(new MikuApiSensitivityRequest(newRequestId(), ApiPacket.REQUESTCODE_SENSITIVITY));
    }

    public void setSoundSensitivity(int value) {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_SENSITIVITY);
        request.sound = String.valueOf(value);
        send(request);
    }

    public void setSleepSensitivity(int value) {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_SENSITIVITY);
        request.sleepTime = String.valueOf(value);
        send(request);
    }

    public void setWakeSensitivity(int value) {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_SENSITIVITY);
        request.wakeTime = String.valueOf(value);
        send(request);
    }

    public void getIrMode() {
        send(new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_IRMODE));
    }

    public void setIrMode(String mode) {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_IRMODE);
        request.irmode = mode;
        send(request);
    }

    public void getBrightness() {
        send(new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_BRIGHTNESS));
    }

    /**
     * @param level a fraction such as "0.75"
     */
    public void setBrightness(String level) {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_BRIGHTNESS);
        request.level = level;
        send(request);
    }

    public void getLED() {
        send(new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_MIKULED));
    }

    /**
     * @return the request id, or null when the request could not be sent
     */
    public String setLED(boolean on) {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_MIKULED);
        request.state = on ? ApiPacket.STATE_ACTIVE : ApiPacket.STATE_INACTIVE;
        // WebSocket.send returns false when OkHttp will not queue the message, as after close, so
        // null means no request went out.
        return send(request) ? request.requestID : null;
    }

    public void setROI(CribCorners cribCorners) {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_ROI);
        request.ROI = cribCorners;
        send(request);
    }

    /**
     * Asks the camera for a one time password; it arrives through otp().
     */
    public void getOtp() {
        send(new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_GET_OTP));
    }

    /**
     * Asks the camera for its rendezvous certificate, which is stored on the device.
     */
    public void getRendCert() {
        send(new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_RENDEZVOUS));
    }

    public void scanNetworks() {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_NET_CTL);
        request.action = ApiPacket.ACTION_GET_SCAN;
        send(request);
    }

    public void getSavedNetworks() {
        MikuApiRequest request = new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_NET_CTL);
        request.action = ApiPacket.ACTION_GET_SAVED;
        send(request);
    }

    /**
     * @param id a saved network's id, as WifiNetworkScan carries it
     */
    public void deleteNetwork(String id) {
        MikuApiDeleteNetworkRequest request = new MikuApiDeleteNetworkRequest(newRequestId(), ApiPacket.REQUESTCODE_NET_CTL);
        request.action = ApiPacket.ACTION_DELETE;
        // An id that is not a decimal integer throws NumberFormatException before anything is
        // sent.
        request.id = Integer.parseInt(id);
        send(request);
    }

    /**
     * Restarts the camera's stream, so settings such as the video quality take effect; the link
     * reconnects once the camera closes it.
     */
    public void reboot() {
        // Not an ApiPacket code; an answer with it only reaches the status check in onText.
        send(new MikuApiRequest(newRequestId(), REQUESTCODE_REBOOT));
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private boolean send(Object request) {
        // Reads the volatile socket once so a concurrent close cannot null it between the check
        // and the send; callers need not hold the lock.
        WebSocket webSocket = socket;
        if (webSocket == null) {
            Timber.tag(TAG).d("not connected, dropped %s", request.getClass().getSimpleName());
            return false;
        }
        // Returns the send result, which setLED reports; other callers ignore it.
        return webSocket.send(GSON.toJson(request));
    }

    private void open() {
        // Open only once per socket, and never without a url or for an updating or offline device.
        if (url == null || socket != null || isUpdating || !isDeviceConnected) {
            return;
        }
        // Any pending reconnect is dropped, since this call does its work.
        cancelReconnect();
        Timber.tag(TAG).d("open %s", url);
        // isOpen is still false here, so this normally publishes LOADING, or OFFLINE or FAILED
        // after earlier drops.
        updateStatus();
        // Connecting goes on in OkHttp's background; Listener reports open, messages and close
        // back into this class.
        socket = http.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    private void closeLink() {
        cancelReconnect();
        if (socket == null) {
            return;
        }
        Timber.tag(TAG).d("close link to %s", deviceId);
        // Saved while lastFrame and deviceId still belong to this link.
        saveScreenshot();
        WebSocket webSocket = socket;
        // Nulling socket before close makes the Listener's close callback fail the socket check,
        // so a deliberate close counts no failure, schedules no reconnect and emits no
        // disconnected.
        socket = null;
        isOpen = false;
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
        connectionTimer.stop();
        apiAvailable.onNext(false);
    }

    private void cancelReconnect() {
        if (reconnectTimer != null) {
            reconnectTimer.dispose();
            reconnectTimer = null;
        }
    }

    private void saveScreenshot() {
        if (deviceId != null && lastFrame != null) {
            // Copies the bitmap, as immutable ARGB_8888, so the repository keeps a picture that
            // later frames do not touch.
            repository.setScreenshot(new Screenshot(deviceId, lastFrame.copy(Bitmap.Config.ARGB_8888, false)));
        }
    }

    private void updateStatus() {
        int next;
        // Checks run in priority order, so an updating device or a sensor upgrade shows UPGRADING
        // even with an open link.
        if (isUpdating || sensorUpgrade) {
            next = PeerConnectionStatus.STATUS_UPGRADING;
        } else if (!isDeviceConnected) {
            next = PeerConnectionStatus.STATUS_OFFLINE;
        } else if (!isOpen) {
            // Closed link: no drop yet is LOADING, one or two drops OFFLINE, three or more or a
            // rejection FAILED.
            next = rejected || failures >= MAX_FAILURES ? PeerConnectionStatus.STATUS_FAILED
                    : failures > 0 ? PeerConnectionStatus.STATUS_OFFLINE : PeerConnectionStatus.STATUS_LOADING;
        } else if (standby) {
            next = PeerConnectionStatus.STATUS_STANDBY;
        } else if (lastFrameMillis == 0) {
            next = PeerConnectionStatus.STATUS_VIDEO_LOADING;
        } else if (videoEnabled && System.currentTimeMillis() - lastFrameMillis > NO_VIDEO_MILLIS) {
            next = PeerConnectionStatus.STATUS_NO_VIDEO;
        } else {
            next = PeerConnectionStatus.STATUS_ONLINE;
        }
        // Only changes are published, and none while deviceId is null.
        if (next != currentStatus && deviceId != null) {
            currentStatus = next;
            Timber.tag(TAG).d("status %s for %s", next, deviceId);
            status.onNext(new PeerConnectionStatus(deviceId, next));
        }
    }

    private synchronized void onSilent() {
        if (socket != null && isOpen) {
            Timber.tag(TAG).d("no heartbeat from %s, cancel link", deviceId);
            // cancel ends up in onFailure, which treats the link as dropped: a failure is counted
            // and a reconnect scheduled.
            socket.cancel();
        }
    }

    private synchronized void onSecond() {
        // Frames counted since the previous tick, so 15 frames give "15", then the count restarts.
        fps.onNext(String.valueOf(framesThisSecond));
        framesThisSecond = 0;
        updateStatus();
    }

    private synchronized void onOpen(WebSocket webSocket, Response response) {
        // Ignores callbacks from a socket this class has already closed or replaced.
        if (webSocket != socket) {
            return;
        }
        String deviceFingerprint = response.header(FINGERPRINT_HEADER);
        // Checked only for a secure pairing where both fingerprints are known; a missing header
        // passes.
        if (isPairedSecure && fingerprint != null && deviceFingerprint != null
                && !fingerprint.equalsIgnoreCase(deviceFingerprint)) {
            // Another camera answers for this device, as after a factory reset.
            Timber.tag(TAG).e("fingerprint %s does not match %s", deviceFingerprint, fingerprint);
            reject(webSocket);
            rePairRequired.onNext(deviceId);
            return;
        }
        Timber.tag(TAG).d("link open to %s", deviceId);
        isOpen = true;
        failures = 0;
        // Zero shows VIDEO_LOADING until this link's first frame.
        lastFrameMillis = 0;
        if (nonce != null) {
            // The camera took the pairing nonce, so the pairing is complete.
            repository.completePairing(deviceId);
            nonce = null;
        }
        connectionTimer.start();
        hasConnected.onNext(true);
        apiAvailable.onNext(true);
        updateStatus();
        // Resends the video state, which may have changed while no link existed, then asks for
        // environment data and the music status to fill temperatureData and playlist.
        setVideoEnabled(videoEnabled);
        send(new MikuApiRequest(newRequestId(), ApiPacket.REQUESTCODE_ENVDATA));
        getMusicStatus();
    }

    private void reject(WebSocket webSocket) {
        // Unlike onClosed, a rejection counts no failure and schedules no reconnect; the nulled
        // socket makes the coming close callback a no-op.
        socket = null;
        isOpen = false;
        rejected = true;
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
        apiAvailable.onNext(false);
        updateStatus();
    }

    private synchronized void onClosed(WebSocket webSocket, int code, String reason) {
        if (webSocket != socket) {
            return;
        }
        Timber.tag(TAG).d("link to %s closed: %s %s", deviceId, code, reason);
        // Reached through onClosing, onClosed or onFailure; the first one empties socket so the
        // others return early.
        saveScreenshot();
        socket = null;
        isOpen = false;
        connectionTimer.stop();
        apiAvailable.onNext(false);
        // Emitted for every drop not started by this class; closeLink and reject clear socket
        // first and never get here.
        disconnected.onNext(true);
        if (code == CLOSE_FRIEND_REQUIRED) {
            // No reconnect: reopen, connect and setCredentials all wait until reconnect or changed
            // credentials clear rejected.
            rejected = true;
            updateStatus();
            friendRequired.onNext(deviceId);
            return;
        }
        // Example: the third drop in a row makes failures 3 and the status FAILED, yet a wanted
        // link still retries after three seconds.
        failures++;
        updateStatus();
        if (wanted) {
            reconnectTimer = Observable.timer(RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS)
                    .subscribe(tick -> reopen());
        }
    }

    private synchronized void reopen() {
        // Cleared first so open and later checks see no pending timer; wanted or rejected may have
        // changed during the wait.
        reconnectTimer = null;
        if (wanted && !rejected) {
            open();
        }
    }

    private synchronized void onText(WebSocket webSocket, String text) {
        if (webSocket != socket) {
            return;
        }
        // Any text counts as a sign of life, not only heartbeats.
        connectionTimer.ping();
        // Text that is not a JSON object throws; the Listener logs it and the message is lost.
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        if (json.has("type")) {
            if ("heartbeat".equals(json.get("type").getAsString())) {
                HeartbeatPacket heartbeat = GSON.fromJson(json, HeartbeatPacket.class);
                // Standby arrives as the text "true"; any other value, or none, clears it.
                standby = "true".equals(heartbeat.standby);
                sensorUpgrade = heartbeat.xethruUpgrade;
                updateStatus();
            } else {
                // Every other type value is treated as an alarm.
                alarmData.onNext(GSON.fromJson(json, AlarmPacket.class));
            }
            return;
        }
        ApiPacket packet = GSON.fromJson(json, ApiPacket.class);
        // Messages with neither type nor requestcode are only logged.
        if (packet.requestcode == null) {
            Timber.tag(TAG).w("unknown message: %s", text);
            return;
        }
        switch (packet.requestcode) {
            case ApiPacket.REQUESTCODE_AUDIO:
                volume.onNext(packet.volume);
                break;
            case ApiPacket.REQUESTCODE_MUSIC_CONTROL:
                // Titles is one comma-separated string: "A,B" gives [A, B], null or empty gives an
                // empty list.
                List<String> titles = packet.Titles == null || packet.Titles.isEmpty()
                        ? new ArrayList<>() : new ArrayList<>(Arrays.asList(packet.Titles.split(",")));
                // index -1 or lower means nothing is selected; a missing song or state becomes ""
                // and "PLAYING".
                SelectedSong song = packet.index > -1
                        ? new SelectedSong(packet.index, packet.duration, packet.song != null ? packet.song : "",
                        packet.state != null ? packet.state : "PLAYING")
                        : new SelectedSong();
                playlist.onNext(new Playlist(titles, song));
                break;
            case ApiPacket.REQUESTCODE_SENSITIVITY:
                sensitivity.onNext(new DeviceSensitivity(packet.sound, packet.sleepTime, packet.wakeTime));
                break;
            case ApiPacket.REQUESTCODE_IRMODE:
                if (packet.IRmode != null) {
                    irMode.onNext(packet.IRmode);
                }
                break;
            case ApiPacket.REQUESTCODE_BRIGHTNESS:
                if (packet.level != null) {
                    brightness.onNext(packet.level);
                }
                break;
            case ApiPacket.REQUESTCODE_MIKULED:
                led.onNext(ApiPacket.STATE_ACTIVE.equals(packet.state));
                break;
            case ApiPacket.REQUESTCODE_STANDBY:
                // The camera's answer to setStandbyMode also updates the standby shown in status.
                standby = ApiPacket.STATE_ACTIVE.equals(packet.state);
                updateStatus();
                break;
            case ApiPacket.REQUESTCODE_RENDEZVOUS:
                if (packet.rendCert != null) {
                    repository.setDeviceRendezvous(deviceId, packet.rendCert);
                }
                break;
            case ApiPacket.REQUESTCODE_NET_CTL:
                // Answers with any action but the scan, such as the saved list or deleteNetwork,
                // go to savedNetworks.
                if (ApiPacket.ACTION_GET_SCAN.equals(packet.action)) {
                    scannedNetworks.onNext(packet.networks);
                } else {
                    savedNetworks.onNext(packet.networks);
                }
                break;
            case ApiPacket.REQUESTCODE_ENVDATA:
                temperatureData.onNext(new TemperaturePacket(packet.temperature, packet.humidity));
                break;
            case ApiPacket.REQUESTCODE_GET_OTP:
                if (packet.otp != null) {
                    otp.onNext(packet.otp);
                }
                break;
            default:
                break;
        }
        // Runs after the switch for every requestcode, known or not; any non-success status is
        // only logged.
        if ("success".equals(packet.status)) {
            apiSuccess.onNext(packet);
        } else if (packet.status != null) {
            Timber.tag(TAG).w("%s request %s: %s", packet.requestcode, packet.requestID, packet.status);
        }
    }

    private synchronized void onBinary(WebSocket webSocket, ByteString bytes) {
        // An empty message has no tag and is ignored.
        if (webSocket != socket || bytes.size() < 1) {
            return;
        }
        connectionTimer.ping();
        byte[] data = bytes.toByteArray();
        // slice makes position 0 the byte after the tag and resets the order to big-endian, hence
        // order is set after it; a 'T' message of 9 bytes gives an 8-byte payload buffer.
        ByteBuffer buffer = ByteBuffer.wrap(data, 1, data.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
        switch (data[0]) {
            case 'V':
                // decodeByteArray returns null for bytes it cannot decode, which onFrame ignores.
                onFrame(BitmapFactory.decodeByteArray(data, 1, data.length - 1));
                break;
            case 'R':
                respirationData.onNext(new RespirationPacket(buffer));
                break;
            case 'T':
                temperatureData.onNext(new TemperaturePacket(buffer));
                break;
            // Sleep and baseband packets are parsed but only logged.
            case 'S':
                SleepPacket sleep = new SleepPacket(buffer);
                Timber.tag(TAG).v("sleep frame %s state %s", sleep.frameCounter, sleep.sensorState);
                break;
            case 'B':
                BasebandPacket baseband = new BasebandPacket(buffer);
                Timber.tag(TAG).v("baseband frame %s bins %s", baseband.frameCounter, baseband.numBins);
                break;
            default:
                Timber.tag(TAG).w("unknown packet %s", ByteBufferUtils.bytesToHex(buffer, StandardCharsets.UTF_8).first);
                break;
        }
    }

    private void onFrame(Bitmap frame) {
        // Frames arriving while video is disabled are neither counted nor shown nor stored.
        if (frame == null || !videoEnabled) {
            return;
        }
        lastFrame = frame;
        lastFrameMillis = System.currentTimeMillis();
        framesThisSecond++;
        lastFrameTime.onNext(new OptionalLong(lastFrameMillis));
        // updateStatus moves VIDEO_LOADING or NO_VIDEO to ONLINE on the first frame.
        updateStatus();
        if (renderer != null) {
            renderer.renderFrame(frame);
        }
    }

    /**
     * Each callback forwards to a synchronized method of the outer class, which first checks that
     * the socket is still the current one.
     */
    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            PeerConnectionClient.this.onOpen(webSocket, response);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Catching here keeps one malformed message from escaping into OkHttp's reader.
            try {
                onText(webSocket, text);
            } catch (RuntimeException e) {
                Timber.tag(TAG).e("bad message %s: %s", text, e.getLocalizedMessage());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            try {
                onBinary(webSocket, bytes);
            } catch (RuntimeException e) {
                Timber.tag(TAG).e("bad packet: %s", e.getLocalizedMessage());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the camera's close at once and handles it now with the camera's code, which
            // is how 4001 reaches onClosed; the later onClosed callback finds socket empty.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            onClosed(webSocket, code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            PeerConnectionClient.this.onClosed(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
            Timber.tag(TAG).e("link failure: %s", t.getLocalizedMessage());
            // Failures pass code 0, so they always count as a drop and never as friend-required.
            PeerConnectionClient.this.onClosed(webSocket, 0, t.getLocalizedMessage());
        }
    }
}
