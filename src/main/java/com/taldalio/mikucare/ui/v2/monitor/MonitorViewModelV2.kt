/*
 * Turns the monitor's data sources into Rx streams for a monitor screen, and turns the screen's
 * taps back into calls on the repository or the peer connection client. Peer client streams are
 * copied into this class's subjects by observePeerConnection, and the init block derives screen
 * state from them and from the repository: video state, monitor state, temperature, standby, the
 * live status label, the still frame and the session chart model. Tap methods emit on
 * PublishSubjects, and init pairs each tap with the latest stored state through withLatestFrom
 * before writing the new value out. Most toggles are not stored here but read back from the
 * repository or the peer client. All subscriptions are registered with addDisposable; peer
 * subscriptions sit in a separate composite that is cleared and rebuilt each time
 * observePeerConnection runs. Fields are declared before init, so every subject already exists
 * when the subscriptions are wired.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.content.Context
import android.content.res.Configuration
import android.util.Pair
import androidx.core.content.ContextCompat
import androidx.renderscript.Allocation
import androidx.renderscript.Element
import androidx.renderscript.RenderScript
import androidx.renderscript.ScriptIntrinsicBlur
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.R
import com.taldalio.mikucare.libs.Repository
import com.taldalio.mikucare.models.Device
import com.taldalio.mikucare.models.OptionalBitmap
import com.taldalio.mikucare.models.OptionalLong
import com.taldalio.mikucare.models.OptionalString
import com.taldalio.mikucare.pipe.TextureViewRenderer
import com.taldalio.mikucare.pipe.data.RespirationPacket
import com.taldalio.mikucare.pipe.data.TemperaturePacket
import com.taldalio.mikucare.viewmodels.MikuViewModel
import com.taldalio.mikucare.viewmodels.MonitorViewModel
import com.taldalio.mikucare.viewmodels.data.DeviceUser
import com.taldalio.mikucare.viewmodels.data.DeviceUserEnabledSsid
import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.joda.time.DateTime
import timber.log.Timber
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * isRoi changes two decisions only: the monitor state is NO_VITALS whenever the device is online,
 * out of standby and not playing a playlist, and the video state never becomes NO_MICROPHONE.
 */
class MonitorViewModelV2(application: MikuApplication, isRoi: Boolean) : MikuViewModel(application) {

    /**
     * Consumed only by the subscription that pairs each host with the latest current device id and
     * stores it through repository.setDeviceHost.
     */
    private val connectedToHost = PublishSubject.create<String>()

    /**
     * Fed from repository.currentDevice() and re-emitted when the connection returns. Many
     * combineLatest and withLatestFrom chains wait on it, so they stay silent until a device has
     * arrived.
     */
    private val currentDevice = BehaviorSubject.create<Device>()
    private val temperature = BehaviorSubject.create<Float>()
    private val humidity = BehaviorSubject.create<Float>()
    private val monitorState = BehaviorSubject.create<Int>()
    private val clickMute = PublishSubject.create<Boolean>()
    private val audioModeSubject = BehaviorSubject.create<String>()
    private val clickMic = PublishSubject.create<Boolean>()
    /**
     * Starts false so that the clickMic toggle and the forward to the peer client in
     * observePeerConnection have a value to work from before the repository reports talking.
     */
    private val microphone = BehaviorSubject.createDefault<Boolean>(false)

    private val waveformToggled = BehaviorSubject.create<Boolean>()
    private val toggleWaveform = PublishSubject.create<Boolean>()
    private val clickPlaylist = PublishSubject.create<Boolean>()
    private val playlistActive = BehaviorSubject.createDefault<Boolean>(false)
    private val showTemperature = BehaviorSubject.createDefault<Boolean>(false)
    private val showVideo = BehaviorSubject.createDefault<Boolean>(false)
    /**
     * Both start true, so the monitor state is not OFFLINE and device controls are not hidden
     * before the first peer status arrives.
     */
    private val deviceConnecting = BehaviorSubject.createDefault<Boolean>(true)
    private val deviceConnected = BehaviorSubject.createDefault<Boolean>(true)
    private val showDeviceControls = BehaviorSubject.createDefault<Boolean>(false)
    private val disconnect = PublishSubject.create<Boolean>()
    private val isActive = PublishSubject.create<Boolean>()
    private val standbyMode = BehaviorSubject.createDefault<Boolean>(false)
    /**
     * Starts LOADING; it changes only through the status mapping, or when the repository reports
     * that there is no device.
     */
    private val videoState = BehaviorSubject.createDefault<Int>(VIDEO_STATE_LOADING)
    private val clickScreenshot = PublishSubject.create<Boolean>()
    private val isLiveSubject = BehaviorSubject.createDefault<Boolean>(false)
    /**
     * Matches the fallback label that the fps combination produces when no frame rate is shown.
     */
    private val statusIndicatorSubject = BehaviorSubject.createDefault<String>("Live Video")
    private val signalStrengthSubject = BehaviorSubject.createDefault<MonitorViewModel.SignalStrength>(MonitorViewModel.SignalStrength(2, false))
    private val microphoneStartedSubject = PublishSubject.create<DateTime>()
    private val microphoneProgressSubject = PublishSubject.create<Float>()
    private val getRemoteVideoViewSubject = PublishSubject.create<Boolean>()
    private val temperatureData = BehaviorSubject.create<TemperaturePacket>()
    /**
     * The default packet lets the sensorState stream emit at once, so the monitor state can be
     * computed before any peer data arrives.
     */
    private val respirationData = BehaviorSubject.createDefault<RespirationPacket>(RespirationPacket())
    private val statusSubject = BehaviorSubject.create<PeerConnectionStatus>()
    private val isLocalRendezvousSubject = BehaviorSubject.create<Int>()
    private val hideInfomercialBadgeSubject = BehaviorSubject.create<Boolean>()
    private val hideInfomercialButtonSubject = BehaviorSubject.create<Boolean>()
    private val showForegroundAudioInfoSubject = PublishSubject.create<Boolean>()
    private val showBackgroundAudioInfoSubject = PublishSubject.create<Boolean>()
    /**
     * Starts true, so the video state is not NO_MICROPHONE until the view reports through
     * setRecordAudioGranted that permission was denied.
     */
    private val recordAudioGrantedSubject = BehaviorSubject.createDefault<Boolean>(true)
    private val updateBadgeInfoSubject = PublishSubject.create<Boolean>()
    private val badgeInfoSubject = BehaviorSubject.create<MonitorViewModel.InfoCenterBadge>()
    private val enablePinchToZoomSubject = BehaviorSubject.create<Boolean>()
    private val resetZoomSubject = PublishSubject.create<Boolean>()
    private val toggleBottomSheetSubject = PublishSubject.create<Boolean>()
    private val showInfocenterSubject = BehaviorSubject.create<Boolean>()
    private val liveSessionDataModel = BehaviorSubject.create<LiveSessionDataModel>()
    private val hostname = BehaviorSubject.create<String>()
    private val alarmsSubject = BehaviorSubject.create<Boolean>()
    private val toggleAlarmsSubject = PublishSubject.create<Boolean>()
    private val musicSubject = BehaviorSubject.create<Boolean>()
    private val standbySubject = BehaviorSubject.create<Boolean>()
    private val toggleStandbySubject = PublishSubject.create<Boolean>()
    internal val isMonitorCollapsedSubject = BehaviorSubject.createDefault<Boolean>(false)
    private val toggleMonitorCollapsedSubject = PublishSubject.create<Boolean>()
    private val soundPeakSubject = BehaviorSubject.create<Float>()
    /**
     * RxJava 2 cannot emit null, so these optional wrappers start empty. That lets the combination
     * that builds the live video data emit before the peer client reports anything.
     */
    private val lastFrameTimeSubject = BehaviorSubject.createDefault<OptionalLong>(OptionalLong(null))
    private val hasConnectedSubject = BehaviorSubject.createDefault<Boolean>(false)
    private val lastStillFrameSubject = BehaviorSubject.createDefault<OptionalBitmap>(OptionalBitmap(null))
    private val isOfflineSubject = BehaviorSubject.createDefault<Boolean>(false)
    private val isConnectedSubject = BehaviorSubject.createDefault<Boolean>(false)
    private val fpsSubject = BehaviorSubject.createDefault<OptionalString>(OptionalString(null))
    private val liveVideoDataSubject = BehaviorSubject.create<LiveVideoDataModel>()
    /**
     * Holds only the subscriptions to the peer client; observePeerConnection empties and refills
     * it.
     */
    private val peerDisposables = CompositeDisposable()

    /**
     * One RenderScript context per view model; it is used only to blur screenshots into the still
     * frame.
     */
    private val renderScript: RenderScript = RenderScript.create(application.applicationContext)
    /**
     * U8_4 is four unsigned 8-bit channels per pixel, the layout the intrinsic blurs.
     */
    private val scriptIntrinsicBlur: ScriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))

    init {
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, so 16 is within range.
        scriptIntrinsicBlur.setRadius(16f)

        // Registered once. observePeerConnection calls clear() rather than dispose(), so the
        // composite stays usable and stays covered by whatever the base class does with its
        // disposables.
        addDisposable(peerDisposables)

        // Every update below copies liveSessionDataModel.value, so without this seed the value
        // would be null and each update would be skipped.
        liveSessionDataModel.onNext(mockLiveSessionDataModel())

        addDisposable(currentDevice
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Same pattern as every session update here: copy the current model with one
                    // field changed and push the copy.
                    liveSessionDataModel.value?.copy(childName = it.subjectName)?.let {
                        liveSessionDataModel.onNext(it)
                    }
                })

        addDisposable(repository.respirationStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Records when the latest respiration status began.
                    liveSessionDataModel.value?.copy(monitorStateUpdateTime = it.start)?.let {
                        liveSessionDataModel.onNext(it)
                    }
                })

        addDisposable(repository.respirationRate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    liveSessionDataModel.value?.copy(respirationRate = it)?.let {
                        liveSessionDataModel.onNext(it)
                    }
                })

        addDisposable(repository.respirationMovement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { values ->
                    liveSessionDataModel.value?.lineData?.let { lineData ->
                        val lastDataSet = lineData.getDataSetByIndex(0) ?: createSet(application.applicationContext).also {
                            lineData.addDataSet(it)
                        }
                        values.forEach { value ->
                            lineData.addEntry(Entry(lastDataSet.entryCount.toFloat(), value + 10), 0)
                        }
                        // The sets above were changed in place; a new LineData over them, with a
                        // fresh breathingUpdateTime, is pushed as a new model.
                        liveSessionDataModel.value?.copy(lineData = LineData(lineData.dataSets), breathingUpdateTime = DateTime.now())?.let {
                            liveSessionDataModel.onNext(it)
                        }
                    }
                })

        addDisposable(monitorState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    liveSessionDataModel.value?.copy(monitorState = it)?.let {
                        liveSessionDataModel.onNext(it)
                    }
                })

        // Peer temperature packets are stored per device through the repository, tagged with the
        // current device's id. Packets that arrive before any device are dropped by
        // withLatestFrom.
        addDisposable(temperatureData
                .withLatestFrom(currentDevice) { packet, device ->
                    MonitorViewModel.DeviceTemperature(device.deviceId, packet)
                }
                .subscribe { dt ->
                    repository.setDeviceTemperature(dt.deviceId, dt.packet)
                })

        // Converts to Fahrenheit unless the repository says Celsius: 20 becomes 20 * 9 / 5 + 32 =
        // 68. Readings are dropped until isUsingCelsius has emitted.
        addDisposable(repository.temperature()
                .map { it.temperature }
                .withLatestFrom(repository.isUsingCelsius()) { value, isCelsius ->
                    if (isCelsius) value else value * 9 / 5 + 32
                }
                .subscribe {
                    // Repository readings and peer packets both push into the same temperature
                    // subject, so the latest of either is what the screen shows.
                    temperature.onNext(it)
                })

        addDisposable(repository.temperature()
                .map { it.humidity }
                .subscribe {
                    humidity.onNext(it)
                })

        // Local fan-out point. It receives only packets with positive elapsedSeconds, and several
        // repository writers below subscribe to it.
        val sharedRespirationPacket = BehaviorSubject.create<RespirationPacket>()

        // Packets with zero or negative elapsed time are dropped here, so they neither update the
        // timer nor reach the repository.
        addDisposable(respirationData
                .filter { it.elapsedSeconds > 0 }
                .subscribe {
                    // Update elapsed seconds
                    liveSessionDataModel.value?.copy(timeElapsed = it.elapsedSeconds)?.let {
                        liveSessionDataModel.onNext(it)
                    }

                    sharedRespirationPacket.onNext(it)
                })

        // movement samples are batched before being handed to the repository
        addDisposable(sharedRespirationPacket
                .filter { it.movement != null }
                .map { it.movement }
                .buffer(BUFFER_TIME_SPAN, TimeUnit.MILLISECONDS)
                .filter { it.isNotEmpty() }
                .subscribe {
                    // Receives the non-null movement values collected in one BUFFER_TIME_SPAN
                    // window as a single list; empty windows never get here.
                    repository.addRespirationMovement(it)
                })

        addDisposable(sharedRespirationPacket
                .map { it.respirationRate }
                .subscribe {
                    // Every shared packet's respiration rate is written, one call per packet.
                    repository.addRespirationRate(it)
                })

        // Built from the unfiltered respirationData, so the default packet supplies an initial
        // sensor state, and repeats are suppressed.
        val sensorState = respirationData
                .map { it.sensorState }
                .distinctUntilChanged()

        addDisposable(sharedRespirationPacket
                .map { it.soundPeak }
                .subscribe {
                    // Like the rate, every packet's sound peak is written to the repository.
                    repository.addSoundPeak(it)
                })

        // All six sources must have emitted. currentDevice and waveformToggled have no default, so
        // this waits for the repository's device and vitals-tracking values. The checks run in
        // order: offline, then standby, then playlist, then no vitals. For example, an online
        // device not in standby with a playlist running shows PLAYLIST even while the sensor
        // reports breathing.
        addDisposable(Observable
                .combineLatest(currentDevice, deviceConnected, sensorState, waveformToggled, playlistActive, standbyMode,
                        { _, deviceConnected, sensorState, waveformToggled, playlistActive, standbyMode ->
                            when {
                                !deviceConnected -> MONITOR_STATE_OFFLINE
                                standbyMode -> MONITOR_STATE_STANDBY
                                playlistActive -> MONITOR_STATE_PLAYLIST
                                isRoi || !waveformToggled -> MONITOR_STATE_NO_VITALS
                                else -> sensorState
                            }
                        })
                .distinctUntilChanged()
                .map { if (it == MONITOR_STATE_UNKNOWN) MONITOR_STATE_LOADING else it }
                .subscribe {
                    monitorState.onNext(it)
                })

        // when the video drops, ask the server whether the device itself is offline
        addDisposable(videoState
                .distinctUntilChanged()
                .filter { it == VIDEO_STATE_DISCONNECTED || it == VIDEO_STATE_UNABLE_TO_CONNECT }
                .withLatestFrom(currentDevice) { _, device ->
                    device.deviceId
                }
                .flatMapSingle {
                    Timber.d("device could not connect or is disconnected - check connection status")
                    // One server lookup per drop into DISCONNECTED or UNABLE_TO_CONNECT; failures
                    // are routed through ErrorHandlerFunction.
                    client.device(it)
                            .onErrorResumeNext(ErrorHandlerFunction())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.device.connectionStatus == "disconnected" }
                .subscribe {
                    Timber.d("is offline: %s", it)
                    // Feeds both the video state mapping below and the live video data. A true
                    // here turns the video state into OFFLINE, closing the loop that started with
                    // the drop.
                    isOfflineSubject.onNext(it)
                })

        // Statuses that belong to a device other than the current one are filtered out before
        // mapping.
        addDisposable(Observable
                .combineLatest(currentDevice, statusSubject, recordAudioGrantedSubject, isOfflineSubject.distinctUntilChanged(),
                        { device, status, recordAudioGranted, isOffline ->
                            MonitorViewModel.DeviceStatusAudio(device, status, recordAudioGranted, isOffline)
                        })
                .filter { it.status.deviceId == it.device.deviceId }
                .map {
                    // Offline wins first. Next, for non-ROI monitors, comes a missing record-audio
                    // permission. Only then is the peer status code used: 0 maps to LOADING, 1 to
                    // DISCONNECTED, 6 to UNABLE_TO_CONNECT and any other code to ONLINE. For
                    // example, status 2, which marks standby elsewhere in this class, maps to
                    // ONLINE.
                    when {
                        it.isOffline -> VIDEO_STATE_OFFLINE
                        !isRoi && !it.isRecordAudioGranted -> VIDEO_STATE_NO_MICROPHONE
                        else -> when (it.status.status) {
                            0 -> VIDEO_STATE_LOADING
                            1 -> VIDEO_STATE_DISCONNECTED
                            6 -> VIDEO_STATE_UNABLE_TO_CONNECT
                            else -> VIDEO_STATE_ONLINE
                        }
                    }
                }
                .distinctUntilChanged()
                .subscribe {
                    Timber.d("video state: %s", it)
                    videoState.onNext(it)
                })

        // Filled from repository.isUsingCelsius() further down; the peer temperature conversion
        // waits on it.
        val usingCelsius = BehaviorSubject.create<Boolean>()

        // Same conversion as for repository readings, applied to peer packets: 25 becomes 77 when
        // Fahrenheit is in use.
        addDisposable(Observable
                .combineLatest(temperatureData, usingCelsius, { packet, isCelsius ->
                    if (isCelsius) packet.temperature else packet.temperature * 9 / 5 + 32
                })
                .subscribe {
                    temperature.onNext(it)
                })

        addDisposable(temperatureData
                .map { it.humidity }
                .subscribe {
                    humidity.onNext(it)
                })

        // Needs temperature and humidity to have values at all. It is then true only when the
        // device is not connecting, is connected and is not in standby.
        addDisposable(Observable
                .combineLatest(temperature, humidity, currentDevice, deviceConnecting, deviceConnected, standbyMode,
                        { _, _, _, deviceConnecting, deviceConnected, standbyMode ->
                            !deviceConnecting && deviceConnected && !standbyMode
                        })
                .subscribe {
                    showTemperature.onNext(it)
                })

        // The status start is derived as now minus elapsedSeconds; a packet reporting 90 seconds
        // dates the status 90 seconds ago.
        addDisposable(sharedRespirationPacket
                .withLatestFrom(currentDevice) { packet, device ->
                    MonitorViewModel.RespirationStatus(device.subjectName, packet.sensorState, DateTime().minusSeconds(packet.elapsedSeconds))
                }
                .filter { it.start != null }
                .subscribe {
                    repository.addRespirationStatus(it)
                })

        // Both hide flags come from the repository further down; they decide whether tapping mute
        // shows the audio info prompts.
        val hideBackgroundAudio = BehaviorSubject.create<Boolean>()
        val hideForegroundAudio = BehaviorSubject.create<Boolean>()

        // each tap cycles the audio mode: foreground -> off -> background -> foreground
        addDisposable(clickMute
                .withLatestFrom(audioModeSubject, hideForegroundAudio, hideBackgroundAudio) { _, audioMode, hideForeground, hideBackground ->
                    MonitorViewModel.AudioState(audioMode, hideForeground, hideBackground)
                }
                .subscribe { audioState ->
                    val audioMode = audioState.audioMode
                    // The speaker stays off when the new mode is "off", and also for an
                    // unrecognised mode string, which is kept as it is.
                    var speakerOn = false
                    val newAudioMode = when (audioMode) {
                        "foreground" -> "off"
                        "off" -> {
                            // The info prompt is shown unless the user chose to hide it; the mode
                            // changes either way.
                            if (!audioState.hideBackgroundAudio) {
                                showBackgroundAudioInfoSubject.onNext(true)
                            }
                            speakerOn = true
                            "background"
                        }
                        "background" -> {
                            if (!audioState.hideForegroundAudio) {
                                showForegroundAudioInfoSubject.onNext(true)
                            }
                            speakerOn = true
                            "foreground"
                        }
                        else -> audioMode
                    }
                    Timber.d("changing audio mode from %s to %s", audioMode, newAudioMode)
                    val map = HashMap<String, String>()
                    map["On"] = speakerOn.toString()
                    map["Mode"] = newAudioMode
                    // The analytics event records both the speaker flag and the mode that was
                    // switched to.
                    application.analytics().logEvent("Monitor_Button_Sound", map)
                    Timber.d("setting speaker to: %s", speakerOn)
                    // The audio mode is never set here directly. The speaker flag and the
                    // background flag are written, and the combination in observePeerConnection
                    // derives audioModeSubject back from them. Taps are dropped until
                    // audioModeSubject has emitted, because it has no default.
                    application.peerConnectionClient().setSpeaker(speakerOn)
                    Timber.d("setting background to: %s", newAudioMode == "background")
                    repository.setBackgroundAudioEnabled(newAudioMode == "background")
                })

        // The repository is the source of truth for talking; the new value comes back through
        // isTalking() into microphone, which is then forwarded to the peer client.
        addDisposable(clickMic
                .withLatestFrom(microphone) { _, microphone ->
                    !microphone
                }
                .subscribe {
                    repository.setTalking(it)
                })

        addDisposable(repository.isTalking()
                .subscribe {
                    microphone.onNext(it)
                })

        // Fires 30 seconds after the last true emission of isTalking. False values are filtered
        // out before the debounce, so they do not cancel a pending reset.
        addDisposable(repository.isTalking()
                .filter { it }
                .debounce(30L, TimeUnit.SECONDS)
                .subscribe {
                    Timber.d("------ reset mic")
                    repository.setTalking(false)
                })

        addDisposable(repository.isTalking()
                .filter { it }
                .subscribe {
                    // Marks the moment talking started, once per true emission.
                    microphoneStartedSubject.onNext(DateTime())
                })

        // Like the microphone, the playlist state is flipped through the repository and read back
        // into playlistActive.
        addDisposable(clickPlaylist
                .withLatestFrom(playlistActive) { _, active ->
                    !active
                }
                .subscribe {
                    repository.setPlaylistActive(it)
                })

        addDisposable(repository.isPlaylistActive()
                .subscribe {
                    playlistActive.onNext(it)
                })

        // Reads the tracking flag straight from the repository. Taps are dropped until it has
        // emitted a value.
        addDisposable(toggleWaveform
                .withLatestFrom(repository.isTrackingVitals()) { _, tracking ->
                    !tracking
                }
                .subscribe {
                    repository.setTrackingVitals(it)
                })

        addDisposable(repository.isTrackingVitals()
                .subscribe {
                    waveformToggled.onNext(it)
                })

        // Peer status 2 means standby. Statuses are ignored until a current device exists.
        addDisposable(statusSubject
                .withLatestFrom(currentDevice) { status, _ ->
                    status
                }
                .map { it.status == 2 }
                .subscribe {
                    standbyMode.onNext(it)
                })

        // Holds the repository's current device id for pairing with incoming hosts.
        val currentDeviceId = BehaviorSubject.create<String>()

        addDisposable(repository.currentDeviceId()
                .subscribe {
                    currentDeviceId.onNext(it)
                })

        // Uses the same connected rule as deviceConnected: every status except 0, 1 and 6 shows
        // video.
        addDisposable(statusSubject
                .withLatestFrom(currentDevice) { status, _ ->
                    status
                }
                .map { it.status != 1 && it.status != 0 && it.status != 6 }
                .distinctUntilChanged()
                .subscribe {
                    showVideo.onNext(it)
                })

        addDisposable(connectedToHost
                .withLatestFrom(currentDeviceId) { host, deviceId ->
                    Repository.DeviceHost(deviceId, host)
                }
                .subscribe {
                    repository.setDeviceHost(it)
                })

        addDisposable(repository.currentDevice()
                .subscribe {
                    currentDevice.onNext(it)
                })

        // Devices without a hostname leave the previous hostname in place.
        addDisposable(currentDevice
                .filter { it.hostname != null }
                .map { it.hostname }
                .subscribe {
                    hostname.onNext(it)
                })

        // Controls show only when the device is connected and not in standby.
        addDisposable(Observable
                .combineLatest(currentDevice, deviceConnected, standbyMode, { _, deviceConnected, standbyMode ->
                    deviceConnected && !standbyMode
                })
                .subscribe {
                    showDeviceControls.onNext(it)
                })

        // Emits false once for each change from connected to disconnected. Since deviceConnected
        // starts true, the first emission needs a real drop.
        addDisposable(deviceConnected
                .distinctUntilChanged()
                .filter { !it }
                .subscribe {
                    disconnect.onNext(it)
                })

        // re-emit the device once the connection comes back
        addDisposable(deviceConnected
                .distinctUntilChanged()
                .filter { it }
                .withLatestFrom(currentDevice) { _, device ->
                    device
                }
                .subscribe {
                    // Re-emitting the device makes every combination keyed on currentDevice
                    // recompute with the latest values.
                    currentDevice.onNext(it)
                })

        addDisposable(repository.isUsingCelsius()
                .subscribe {
                    usingCelsius.onNext(it)
                })

        // Repeated statuses are skipped. For status 2, connecting becomes false and connected
        // becomes true, while standbyMode, set from the same status, turns the monitor state to
        // STANDBY.
        addDisposable(statusSubject
                .withLatestFrom(currentDevice) { status, _ ->
                    status
                }
                .distinctUntilChanged()
                .subscribe { peerConnectionStatus ->
                    deviceConnecting.onNext(peerConnectionStatus.status == 0)
                    deviceConnected.onNext(peerConnectionStatus.status != 1
                            && peerConnectionStatus.status != 0 && peerConnectionStatus.status != 6)
                })

        // keep the latest screenshot together with a blurred copy for the still frame
        addDisposable(Observable
                .combineLatest(repository.screenshot(), videoState, repository.currentDeviceId(), { screenshot, state, deviceId ->
                    MonitorViewModel.ScreenshotVideoStateDeviceId(screenshot, state, deviceId)
                })
                .filter { it.videoState == VIDEO_STATE_ONLINE }
                .distinctUntilChanged { previous, current -> previous.screenshot == current.screenshot }
                .filter { it.screenshot.bitmap != null }
                .map { it.screenshot.bitmap }
                .filter { !it.isRecycled }
                .map { bitmap ->
                    val blurredBitmap = bitmap.copy(bitmap.config, true)
                    if (renderScript != null && scriptIntrinsicBlur != null) {
                        // The input allocation reads the original bitmap and the output is given
                        // the same type. The blur writes into the output, which is copied into the
                        // mutable copy, and then both allocations are destroyed.
                        val input = Allocation.createFromBitmap(renderScript, bitmap)
                        val output = Allocation.createTyped(renderScript, input.type)
                        scriptIntrinsicBlur.setInput(input)
                        scriptIntrinsicBlur.forEach(output)
                        output.copyTo(blurredBitmap)
                        output.destroy()
                        input.destroy()
                    }
                    Pair(bitmap, blurredBitmap)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { pair ->
                    lastStillFrameSubject.onNext(OptionalBitmap(pair.second))
                    // Only the blurred copy reaches lastStillFrame, so the original is recycled.
                    // The isRecycled filter above skips bitmaps that are already recycled.
                    // distinctUntilChanged compares screenshot objects, so a repeat of the same
                    // screenshot with a new state or id is not blurred again.
                    pair.first.recycle()
                })

        // repository.fps() acts as the show-fps setting. With it on and a rate of "24", the label
        // is "24 fps"; otherwise it is "Live Video". The other sources only trigger a recompute.
        addDisposable(Observable
                .combineLatest(repository.currentUser(), repository.fps(), fpsSubject, isLocalRendezvousSubject, lastFrameTimeSubject, isConnectedSubject,
                        { _, showFps, fps, _, _, _ ->
                            if (showFps && fps.value != null) "${fps.value} fps" else "Live Video"
                        })
                .distinctUntilChanged()
                .subscribe {
                    statusIndicatorSubject.onNext(it)
                })

        val videoQuality = BehaviorSubject.create<Int>()

        addDisposable(repository.videoQuality()
                .distinctUntilChanged()
                .map { it }
                .subscribe {
                    videoQuality.onNext(it)
                })

        // The signal strength carries the quality level plus a flag that is true when no frame
        // rate is known.
        addDisposable(Observable
                .combineLatest(videoQuality, fpsSubject, { quality, fps ->
                    MonitorViewModel.SignalStrength(quality, fps.value == null)
                })
                .subscribe {
                    signalStrengthSubject.onNext(it)
                })

        // A missing frame rate sets isLive to false after a 5-second debounce, while a known rate
        // below sets it to true at once.
        addDisposable(fpsSubject
                .distinctUntilChanged()
                .filter { it.value == null }
                .debounce(5L, TimeUnit.SECONDS)
                .map { false }
                .subscribe {
                    isLiveSubject.onNext(it)
                })

        addDisposable(fpsSubject
                .distinctUntilChanged()
                .filter { it.value != null }
                .map { true }
                .subscribe {
                    isLiveSubject.onNext(it)
                })

        // Each resume triggers a device fetch.
        addDisposable(isActive
                .filter { it }
                .subscribe {
                    repository.startFetchDevices()
                })

        // With no device at all, both states are forced to offline and disconnected without
        // waiting for a peer status.
        addDisposable(repository.currentDeviceWrapper()
                .filter { it.device == null }
                .subscribe {
                    monitorState.onNext(MONITOR_STATE_OFFLINE)
                    videoState.onNext(VIDEO_STATE_DISCONNECTED)
                })

        val deviceUser = BehaviorSubject.create<DeviceUser>()
        val isMonitorActive = BehaviorSubject.create<Boolean>()
        // Its value is never read; re-emitting it only makes the peer configuration combination
        // below emit again.
        val refreshPeerConnectionSubject = BehaviorSubject.createDefault<Boolean>(true)

        // Peer subscriptions are rebuilt before connect() is called, and the refresh emission then
        // pushes the device, user and network configuration to the client again.
        addDisposable(repository.serviceConnected()
                .filter { it }
                .subscribe {
                    Timber.d("1ST CONNECTION: service is connected")
                    observePeerConnection()
                    getRemoteVideoViewSubject.onNext(true)
                    application.peerConnectionClient().connect()
                    refreshPeerConnectionSubject.onNext(true)
                })

        addDisposable(repository.hideForegroundAudioInfo()
                .subscribe {
                    hideForegroundAudio.onNext(it)
                })

        addDisposable(repository.hideBackgroundAudioInfo()
                .subscribe {
                    hideBackgroundAudio.onNext(it)
                })

        addDisposable(repository.viewedInfomercial()
                .subscribe {
                    hideInfomercialBadgeSubject.onNext(it)
                })

        addDisposable(repository.hideInfomercialButton()
                .subscribe {
                    hideInfomercialButtonSubject.onNext(it)
                })

        // skip(1) drops the initial default of true, so only a later change to granted is logged.
        addDisposable(recordAudioGrantedSubject
                .skip(1L)
                .distinctUntilChanged()
                .filter { it }
                .subscribe {
                    Timber.d("record audio granted")
                })

        // Emits only when the device or the user actually changes, which limits how often the peer
        // client gets reconfigured.
        addDisposable(Observable
                .combineLatest(repository.currentDeviceWrapper(), repository.currentUser(), { wrapper, user ->
                    DeviceUser(wrapper, user)
                })
                .distinctUntilChanged { previous, current -> previous.deviceWrapper.device == current.deviceWrapper.device && previous.user == current.user }
                .subscribe {
                    deviceUser.onNext(it)
                })

        addDisposable(isActive
                .distinctUntilChanged()
                .subscribe {
                    isMonitorActive.onNext(it)
                })

        // Needs all eight sources to have emitted; isMonitorActive has no default, so nothing is
        // sent before the first resume or pause. Configurations are passed to the peer client only
        // if isEnabled is true and both a device and a user are present.
        addDisposable(Observable
                .combineLatest(deviceUser, isMonitorActive, repository.localSsid(), refreshPeerConnectionSubject,
                        repository.ipv6(), repository.rendezvous(), repository.testSignalServer(), repository.ipAddress(),
                        { deviceUser, isActive, ssid, refresh, ipv6, rendezvous, testSignalServer, ipAddress ->
                            DeviceUserEnabledSsid(deviceUser, isActive, ssid, ipv6, rendezvous, testSignalServer, ipAddress)
                        })
                .filter { it.isEnabled }
                .filter { it.deviceUser.deviceWrapper.device != null }
                .filter { it.deviceUser.user != null }
                .subscribe {
                    application.peerConnectionClient().setDeviceUserEnabledSsid(it)
                })

        // Every resume asks for a badge refresh.
        addDisposable(isActive
                .filter { it }
                .subscribe {
                    Timber.d("monitor is active - fetch badge info")
                    updateBadgeInfoSubject.onNext(true)
                })

        // Runs again on each refresh request and whenever the current device id changes. take(1)
        // picks up the current user's present value only.
        addDisposable(Observable
                .combineLatest(updateBadgeInfoSubject, repository.currentDevice().distinctUntilChanged { previous, current -> previous.deviceId == current.deviceId }, { _, device ->
                    device
                })
                .filter { it.deviceId != null }
                .map { it.deviceId }
                .flatMap { deviceId ->
                    repository.currentUser()
                            .take(1)
                            .map { user -> Pair(deviceId, user) }
                }
                .flatMapSingle { pair ->
                    client.notificationCount(pair.first)
                            .onErrorResumeNext(ErrorHandlerFunction())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response ->
                    val badge = MonitorViewModel.InfoCenterBadge(response.display, response.unread_count, response.color)
                    // The server's display flag, unread count and colour become the badge the
                    // screen observes.
                    badgeInfoSubject.onNext(badge)
                })

        // Pinch-to-zoom is enabled only for devices that have an id.
        addDisposable(currentDevice
                .map { it.deviceId != null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    enablePinchToZoomSubject.onNext(it)
                })

        // Each change of device id asks the view to reset its zoom.
        addDisposable(repository.currentDeviceId()
                .distinctUntilChanged()
                .map { true }
                .subscribe {
                    resetZoomSubject.onNext(it)
                })

        // Passes on the requested expand state; taps are dropped until the repository has emitted
        // a bottom sheet state.
        addDisposable(toggleBottomSheetSubject
                .withLatestFrom(repository.monitorBottomSheet()) { isExpanded, _ ->
                    isExpanded
                }
                .subscribe {
                    repository.toggleMonitorBottomSheet(it)
                })

        // The info center is shown under the same rule as pinch-to-zoom: only when the device has
        // an id.
        addDisposable(currentDevice
                .map { it.deviceId != null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showInfocenterSubject.onNext(it)
                })

        // Each resume refetches notification settings for the current device.
        addDisposable(isActive
                .filter { it }
                .withLatestFrom(currentDevice) { _, device ->
                    device.deviceId
                }
                .subscribe {
                    repository.fetchNotificationSettings(it)
                })

        addDisposable(repository.notificationSettings()
                .map { it.alarmTone }
                .subscribe {
                    alarmsSubject.onNext(it)
                })

        // apply flips alarmTone on the settings object held as the latest value and passes that
        // same object on. The settings are sent for user "me", and only a successful response's
        // settings are stored for the current device.
        addDisposable(toggleAlarmsSubject
                .withLatestFrom(repository.notificationSettings()) { _, settings ->
                    settings.apply { alarmTone = !alarmTone }
                }
                .withLatestFrom(repository.currentDeviceId()) { settings, deviceId ->
                    Pair(settings, deviceId)
                }
                .flatMapSingle { pair ->
                    client.setNotificationSettings(pair.second, "me", pair.first)
                            .onErrorResumeNext(ErrorHandlerFunction())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it.success }
                .map { it.notificationSettings }
                .withLatestFrom(repository.currentDeviceId()) { settings, deviceId ->
                    Pair(settings, deviceId)
                }
                .subscribe { pair ->
                    repository.setDeviceNotifications(pair.second, pair.first)
                })

        // Flips the peer-reported standby state; the result comes back through status 2 in
        // observePeerConnection.
        addDisposable(toggleStandbySubject
                .withLatestFrom(standbySubject) { _, standby ->
                    !standby
                }
                .subscribe {
                    application.peerConnectionClient().setStandbyMode(it)
                })

        // Collapse state lives only in this subject; each tap inverts it.
        addDisposable(toggleMonitorCollapsedSubject
                .withLatestFrom(isMonitorCollapsedSubject) { _, collapsed ->
                    !collapsed
                }
                .subscribe {
                    isMonitorCollapsedSubject.onNext(it)
                })

        // Moved to the main thread before the screen sees it.
        addDisposable(repository.soundPeak()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    soundPeakSubject.onNext(it)
                })

        // All six sources have defaults, so this emits as soon as init wires it, and again on each
        // change.
        addDisposable(Observable
                .combineLatest(lastFrameTimeSubject, hasConnectedSubject, lastStillFrameSubject, isOfflineSubject, isConnectedSubject, fpsSubject,
                        { lastFrameTime, hasConnected, lastStillFrame, isOffline, isConnected, fps ->
                            LiveVideoDataCombiner(lastFrameTime, hasConnected, lastStillFrame, isOffline, isConnected, fps)
                        })
                .subscribe { model ->
                    liveVideoDataSubject.onNext(model)
                })

        // First wiring of the peer streams. It runs after every subject above has been created,
        // and again on each service connection.
        observePeerConnection()
    }

    companion object {
        /**
         * Not produced by any mapping in this class.
         */
        const val VIDEO_STATE_UNKNOWN = -1

        /**
         * The video states that the status mapping produces are LOADING, OFFLINE, ONLINE,
         * DISCONNECTED, UNABLE_TO_CONNECT and NO_MICROPHONE.
         */
        const val VIDEO_STATE_LOADING = 0
        const val VIDEO_STATE_OFFLINE = 1
        const val VIDEO_STATE_STANDBY = 2
        const val VIDEO_STATE_ONLINE = 3
        const val VIDEO_STATE_UPDATE = 4
        const val VIDEO_STATE_DISCONNECTED = 5
        const val VIDEO_STATE_UNABLE_TO_CONNECT = 6
        const val VIDEO_STATE_NO_MICROPHONE = 7
        const val VIDEO_STATE_VIDEO_DISCONNECTED = 8

        /**
         * A sensor state equal to UNKNOWN is shown as LOADING.
         */
        const val MONITOR_STATE_UNKNOWN = -1

        const val MONITOR_STATE_LOADING = 0
        const val MONITOR_STATE_OFFLINE = 1
        const val MONITOR_STATE_NO_VITALS = 2
        const val MONITOR_STATE_BREATHING = 3
        const val MONITOR_STATE_MOVEMENT = 4
        const val MONITOR_STATE_NO_MOVEMENT = 5
        const val MONITOR_STATE_PLAYLIST = 6
        const val MONITOR_STATE_STANDBY = 7
        const val MONITOR_STATE_UPDATE = 8
        const val MONITOR_STATE_OTA = 9
        const val MONITOR_STATE_AWAY = 10

        private const val TAG = "MonitorViewModel"

        private const val BUFFER_DURATION = 2000
        private const val BUFFER_DATA_POINTS = 17
        /**
         * Integer division on Long: 2000 / 17 gives 117 ms per movement batch, not 117.6.
         */
        private const val BUFFER_TIME_SPAN = BUFFER_DURATION / BUFFER_DATA_POINTS.toLong()
    }

    /**
     * The analytics event is logged only for portrait or landscape, but the repository receives
     * every orientation value.
     */
    fun setOrientation(orientation: Int) {
        val map = HashMap<String, String>()
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            map["Orientation"] = "portrait"
            application.analytics().logEvent("Monitor_Button_Orientation", map)
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            map["Orientation"] = "landscape"
            application.analytics().logEvent("Monitor_Button_Orientation", map)
        }
        repository.setOrientation(orientation)
    }

    fun clickMute() {
        clickMute.onNext(true)
    }

    fun clickMic() {
        clickMic.onNext(true)
    }

    /**
     * isActive true triggers the device fetch, the badge refresh, the notification settings fetch
     * and the peer configuration; the client is then connected.
     */
    fun onResume() {
        isActive.onNext(true)
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().connect()
        }
    }

    /**
     * isActive false reaches the peer configuration combination, but its isEnabled filter decides
     * what is sent; the client is disconnected directly.
     */
    fun onPause() {
        isActive.onNext(false)
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().disconnect()
        }
    }

    /**
     * Logs an analytics refresh event on every call, even when there is no peer client to receive
     * the view.
     */
    fun setRemoteVideoView(remoteVideoView: TextureViewRenderer?) {
        Timber.d("set remote video view")
        application.analytics().logEvent("Other_Refresh")
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().setRemoteVideoView(remoteVideoView)
        } else {
            Timber.d("NO PEER CONNECTION TO SEND REMOTE VIDEO VIEW")
        }
    }

    /**
     * Sets the value directly, unlike toggleStandby, which flips the peer-reported state.
     */
    fun setStandbyMode(isActive: Boolean) {
        val map = HashMap<String, String>()
        map["On"] = isActive.toString()
        application.analytics().logEvent("Monitor_Button_Standby", map)
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().setStandbyMode(isActive)
        }
    }

    fun reconnect() {
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().reconnect()
        }
    }

    /**
     * Refreshes network data through the connection manager before the signal client restarts.
     */
    fun reboot() {
        application.connectionManager().fetchNetworkData()
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().restartSignalClient()
        }
    }

    /**
     * The view observes the tap through screenshotClicked().
     */
    fun clickScreenshot() {
        application.analytics().logEvent("Monitor_Button_Camera")
        clickScreenshot.onNext(true)
    }

    /**
     * Analytics only; unlike setOrientation, nothing is written to the repository.
     */
    fun changeOrientation(orientation: Int) {
        val map = HashMap<String, String>()
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            map["Orientation"] = "portrait"
            application.analytics().logEvent("Monitor_Rotated", map)
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            map["Orientation"] = "landscape"
            application.analytics().logEvent("Monitor_Rotated", map)
        }
    }

    /**
     * The stored flag comes back through hideForegroundAudioInfo() and suppresses the prompt when
     * mute is tapped.
     */
    fun hideForegroundAudio(isHidden: Boolean) {
        repository.setHideForegroundAudioInfo(isHidden)
    }

    fun hideBackgroundAudio(isHidden: Boolean) {
        repository.setHideBackgroundAudioInfo(isHidden)
    }

    fun hideNoAudio(isHidden: Boolean) {
        repository.setHideNoAudioInfo(isHidden)
    }

    /**
     * Feeds the video state mapping; false yields NO_MICROPHONE for non-ROI monitors unless the
     * device is offline.
     */
    fun setRecordAudioGranted(isGranted: Boolean) {
        Timber.d("set record audio granted: %s", isGranted)
        recordAudioGrantedSubject.onNext(isGranted)
    }

    /**
     * The stored SSID reaches the peer client through repository.localSsid() in the configuration
     * combination.
     */
    fun changeConnection(ssid: String?) {
        Timber.d("change ssid to %s", ssid)
        repository.setLocalSsid(ssid)
    }

    fun toggleBottomSheet(isExpanded: Boolean) {
        toggleBottomSheetSubject.onNext(isExpanded)
    }

    /**
     * Handled in init: flip alarmTone, send to the server, store the result.
     */
    fun toggleAlarms() {
        toggleAlarmsSubject.onNext(true)
    }

    fun toggleStandby() {
        toggleStandbySubject.onNext(true)
    }

    fun toggleMonitorCollapsed() {
        toggleMonitorCollapsedSubject.onNext(true)
    }

    fun hostname(): Observable<String> = hostname

    fun currentDevice(): Observable<Device> = currentDevice

    fun monitorState(): Observable<Int> = monitorState

    fun temperature(): Observable<Float> = temperature

    fun humidity(): Observable<Float> = humidity

    fun audioMode(): Observable<String> = audioModeSubject

    fun microphone(): Observable<Boolean> = microphone

    fun showTemperature(): Observable<Boolean> = showTemperature

    fun showDeviceControls(): Observable<Boolean> = showDeviceControls

    /**
     * Emits false once for each change from connected to disconnected.
     */
    fun disconnect(): Observable<Boolean> = disconnect

    /**
     * Holds the blurred copy of the latest screenshot taken while the video was online.
     */
    fun lastStillFrame(): Observable<OptionalBitmap> = lastStillFrameSubject

    fun videoState(): Observable<Int> = videoState

    fun screenshotClicked(): Observable<Boolean> = clickScreenshot

    fun isLive(): Observable<Boolean> = isLiveSubject

    fun statusIndicator(): Observable<String> = statusIndicatorSubject

    fun signalStrength(): Observable<MonitorViewModel.SignalStrength> = signalStrengthSubject

    fun microphoneProgress(): Observable<Float> = microphoneProgressSubject

    fun getRemoteVideoView(): Observable<Boolean> = getRemoteVideoViewSubject

    fun showForegroundAudioInfo(): Observable<Boolean> = showForegroundAudioInfoSubject

    fun showBackgroundAudioInfo(): Observable<Boolean> = showBackgroundAudioInfoSubject

    fun badgeInfo(): Observable<MonitorViewModel.InfoCenterBadge> = badgeInfoSubject

    fun enablePinchToZoom(): Observable<Boolean> = enablePinchToZoomSubject

    fun resetZoom(): Observable<Boolean> = resetZoomSubject

    fun showInfocenter(): Observable<Boolean> = showInfocenterSubject

    /**
     * Starts from the mock model and changes by copy on each session update.
     */
    fun liveSessionDataModel(): Observable<LiveSessionDataModel> = liveSessionDataModel

    fun alarms(): Observable<Boolean> = alarmsSubject

    fun music(): Observable<Boolean> = musicSubject

    fun standby(): Observable<Boolean> = standbySubject

    fun isMonitorCollapsed(): Observable<Boolean> = isMonitorCollapsedSubject

    fun soundPeak(): Observable<Float> = soundPeakSubject

    /**
     * Each value is built by LiveVideoDataCombiner from the six latest connection and frame
     * values.
     */
    fun data(): Observable<LiveVideoDataModel> = liveVideoDataSubject

    /**
     * This may run more than once, after init and after each service connection. Each call replaces
     * the previous set of subscriptions. It does nothing when there is no peer client.
     */
    private fun observePeerConnection() {
        // clear() disposes the old subscriptions but keeps the composite open for the new ones.
        peerDisposables.clear()
        if (application.peerConnectionClient() != null) {
            peerDisposables.add(application.peerConnectionClient().respirationData()
                    .subscribe {
                        respirationData.onNext(it)
                    })

            peerDisposables.add(application.peerConnectionClient().temperatureData()
                    .subscribe {
                        temperatureData.onNext(it)
                    })

            peerDisposables.add(application.peerConnectionClient().status()
                    .subscribe { status ->
                        Timber.d("status changed to device=%s status=%s", status.deviceId, status.status)
                        statusSubject.onNext(status)
                    })

            // Speaker off gives "off", speaker on with background enabled gives "background", and
            // speaker on otherwise gives "foreground". This is the only source of
            // audioModeSubject.
            peerDisposables.add(Observable
                    .combineLatest(application.peerConnectionClient().isSpeakerOn(), repository.isBackgroundAudioEnabled(),
                            { speakerOn, backgroundAudioEnabled ->
                                if (!speakerOn) "off" else if (backgroundAudioEnabled) "background" else "foreground"
                            })
                    .subscribe {
                        audioModeSubject.onNext(it)
                    })

            peerDisposables.add(application.peerConnectionClient().fps()
                    .subscribe {
                        fpsSubject.onNext(OptionalString(it))
                    })

            peerDisposables.add(application.peerConnectionClient().isLocalRendezvous()
                    .subscribe {
                        isLocalRendezvousSubject.onNext(it)
                    })

            // only forward microphone changes that differ from the client's current state
            peerDisposables.add(microphone
                    .filter {
                        // The client is looked up again for each value, and a value is forwarded
                        // only when it differs from the client's own microphone flag.
                        if (application.peerConnectionClient() != null) {
                            it != application.peerConnectionClient().isMicrophoneOn
                        } else {
                            false
                        }
                    }
                    .subscribe {
                        application.peerConnectionClient().setMicrophone(it)
                    })

            // The same status-2 rule as standbyMode, but read from the client directly; it backs
            // toggleStandby.
            peerDisposables.add(application.peerConnectionClient().status()
                    .map { it.status == 2 }
                    .subscribe {
                        standbySubject.onNext(it)
                    })

            peerDisposables.add(application.peerConnectionClient().playlist()
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { it.titles.size > 0 && it.selectedSong.index > -1 && it.selectedSong.duration > 0 }
                    .subscribe {
                        musicSubject.onNext(it)
                    })

            // The last frame time, connection flags and fps feed the live video data and the
            // status label.
            peerDisposables.add(application.peerConnectionClient().lastFrameTime()
                    .subscribe {
                        lastFrameTimeSubject.onNext(it)
                    })

            peerDisposables.add(application.peerConnectionClient().hasConnected()
                    .subscribe {
                        hasConnectedSubject.onNext(it)
                    })

            peerDisposables.add(application.peerConnectionClient().isConnected()
                    .subscribe {
                        isConnectedSubject.onNext(it)
                    })
        }
    }

    /**
     * Builds the single chart set for breathing movement, plotted against the left axis: a filled
     * line with no value labels and no point circles. The colour from R.color.blue2, assigned
     * last, is the one the set keeps.
     */
    private fun createSet(context: Context): LineDataSet {
        val set = LineDataSet(null, "Breathing")
        set.axisDependency = YAxis.AxisDependency.LEFT
        set.color = ColorTemplate.getHoloBlue()
        set.lineWidth = 2f
        set.setDrawValues(false)
        set.setDrawFilled(true)
        set.setDrawCircles(false)
        set.color = ContextCompat.getColor(context, R.color.blue2)
        set.fillColor = ContextCompat.getColor(context, R.color.blue2_30)
        return set
    }
}
