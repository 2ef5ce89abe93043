/*
 * Backs the general settings screen with RxJava subjects: the public setters push user choices
 * into publish subjects, and the constructor wires those into the repository, the peer connection
 * client or the REST client. The read-only observables expose behavior subjects that are fed from
 * repository streams. LED, brightness and IR mode requests go to the peer connection client, whose
 * reports observePeerConnection writes back to the repository under the current device id; they
 * then come out again through the repository streams. A video quality change is sent to the server
 * first, then the peer connection is rebooted and the repository updated. Some subscriptions are
 * registered with addDisposable, while the direct subject bindings are not.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.services.requests.DeviceStateRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class GeneralSettingsViewModel extends MikuViewModel {
  /**
   * Emits true only when the current device's vitalsDisplay value is exactly "vitals".
   */
  private final BehaviorSubject<Boolean> isVitalsDisplay = BehaviorSubject.create();
  /**
   * Carries a position in the latest devices list, not a device id; it is resolved to a device in
   * the constructor.
   */
  private final PublishSubject<Integer> selectDeviceSubject = PublishSubject.create();
  private final BehaviorSubject<List<String>> deviceNamesSubject = BehaviorSubject.create();
  /**
   * Holds the position of the current device in the devices list; only positions that were
   * actually found (-1 filtered) are emitted, and only when they change.
   */
  private final BehaviorSubject<Integer> deviceIndexChangedSubject = BehaviorSubject.create();
  private final BehaviorSubject<Boolean> isUsingCelsius = BehaviorSubject.create();
  private final BehaviorSubject<Boolean> isTrackingVitals = BehaviorSubject.create();
  private final BehaviorSubject<Boolean> ledSubject = BehaviorSubject.create();
  private final PublishSubject<Boolean> ledChangedSubject = PublishSubject.create();
  private final BehaviorSubject<Integer> videoQuality = BehaviorSubject.create();
  private final PublishSubject<Integer> videoQualityChanged = PublishSubject.create();
  /**
   * Each emission re-reads the repository's stored video quality and pushes it into videoQuality,
   * so the shown value returns to the stored one.
   */
  private final PublishSubject<Boolean> revertVideoQualitySubject = PublishSubject.create();
  private final BehaviorSubject<Integer> irMode = BehaviorSubject.create();
  private final PublishSubject<Integer> irModeChanged = PublishSubject.create();
  private final BehaviorSubject<Boolean> isAdminSubject = BehaviorSubject.create();
  private final BehaviorSubject<Integer> brightnessSubject = BehaviorSubject.create();
  private final PublishSubject<Integer> brightnessChangedSubject = PublishSubject.create();
  private final BehaviorSubject<String> appThemeSubject;
  private final BehaviorSubject<Boolean> canAdjustBrightnessSubject =
      BehaviorSubject.create();
  /**
   * Starts false so controls stay disabled until the peer connection client reports through
   * apiAvailable.
   */
  private final BehaviorSubject<Boolean> enableControlsSubject =
      BehaviorSubject.createDefault(false);
  private final PublishSubject<Boolean> ledErrorSubject = PublishSubject.create();
  /**
   * Starts false; it becomes true when the current device's access value is "live" or "none".
   */
  private final BehaviorSubject<Boolean> noAccessSubject = BehaviorSubject.createDefault(false);

  /**
   * The index must be valid for the latest devices list: the click is dropped if devices has not
   * emitted yet, and List.get throws inside the stream for an out-of-range index.
   */
  public void selectDevice(int i) {
    selectDeviceSubject.onNext(i);
  }

  public void setUsingCelsius(boolean isUsingCelsius) {
    repository.setUsingCelsius(isUsingCelsius);
  }

  public void setTrackingVitals(boolean isTracking) {
    repository.setTrackingVitals(isTracking);
  }

  /**
   * The analytics event is logged on every call, but distinctUntilChanged downstream drops a state
   * equal to the previously requested one, so it is not re-sent.
   */
  public void setLED(boolean state) {
    Map<String, String> map = new HashMap<>();
    map.put("Mode", String.valueOf(state));
    application.analytics().logEvent("Settings_ledToggle", map);
    ledChangedSubject.onNext(state);
  }

  /**
   * Takes a percentage that is later divided by 100 before sending, e.g. 40 becomes "0.4"; no
   * range check is made.
   */
  public void setBrightness(int brightness) {
    brightnessChangedSubject.onNext(brightness);
  }

  public void setVideoQuality(final int quality) {
    Map<String, String> map = new HashMap<>();
    map.put("Quality", String.valueOf(quality));
    application.analytics().logEvent("Settings_videoQuality", map);
    videoQualityChanged.onNext(quality);
  }

  public void revertVideoQuality() {
    revertVideoQualitySubject.onNext(true);
  }

  /**
   * Index 0 means on, 2 means off, and any other index is sent as "AUTO".
   */
  public void setIrMode(final int mode) {
    Map<String, String> map = new HashMap<>();
    map.put("Mode", String.valueOf(mode));
    application.analytics().logEvent("Settings_nightVision", map);
    irModeChanged.onNext(mode);
  }

  public void setAppTheme(String theme) {
    repository.setAppTheme(theme);
  }

  public Observable<List<String>> deviceNames() {
    return deviceNamesSubject;
  }

  public Observable<Integer> deviceIndexChanged() {
    return deviceIndexChangedSubject;
  }

  public Observable<Boolean> isUsingCelsius() {
    return isUsingCelsius;
  }

  public Observable<Boolean> isTrackingVitals() {
    return isTrackingVitals;
  }

  public Observable<Boolean> led() {
    return ledSubject;
  }

  public Observable<Boolean> canAdjustBrightness() {
    return canAdjustBrightnessSubject;
  }

  public Observable<Integer> brightness() {
    return brightnessSubject;
  }

  public Observable<Integer> videoQuality() {
    return videoQuality;
  }

  public Observable<Integer> irMode() {
    return irMode;
  }

  public Observable<String> appTheme() {
    return appThemeSubject;
  }

  public Observable<Boolean> enableControls() {
    return enableControlsSubject;
  }

  public Observable<Boolean> ledErrorSubject() {
    return ledErrorSubject;
  }

  public Observable<Boolean> noAccess() {
    return noAccessSubject;
  }

  public GeneralSettingsViewModel(MikuApplication application) {
    super(application);
    appThemeSubject = BehaviorSubject.create();

    Observable<List<Device>> devices = repository.devices();

    PublishSubject<Boolean> revertVideoQualitySubject2 = revertVideoQualitySubject;

    // select device
    addDisposable(
        selectDeviceSubject
            .withLatestFrom(devices, (i, devicesList) -> devicesList.get(i))
            .subscribe(device -> repository.setCurrentDeviceId(device.realmGet$deviceId()))
    );

    // device names
    repository.devices()
        .flatMap(devices1 -> {
          // Maps each device to its subject name, using "Unknown" when it is null, and collects
          // one list per devices emission; distinctUntilChanged compares the lists with
          // List.equals, so an identical name list is not re-emitted.
          return Observable.fromIterable(devices1)
              .map(d -> {
                return d.realmGet$subjectName() != null
                    ? d.realmGet$subjectName()
                    : "Unknown";
              })
              .toList()
              .toObservable();
        })
        .distinctUntilChanged()
        .subscribe(deviceNamesSubject);

    // device index changed
    Observable
        .combineLatest(
            repository.currentDeviceId(),
            repository.devices(),
            (deviceId, devices1) -> {
              // Linear search by device id: with ids [a, b, c] and current id b this returns 1,
              // and it returns -1 when the id is absent.
              int i = 0;
              for (Device d : devices1) {
                if (d.realmGet$deviceId().equals(deviceId)) return i;
                i++;
              }

              return -1;
            }
        )
        .filter(index -> index > -1)
        .distinctUntilChanged()
        .subscribe(deviceIndexChangedSubject);

    // units
    repository.isUsingCelsius().subscribe(isUsingCelsius);

    // tracking vitals
    repository.isTrackingVitals().subscribe(isTrackingVitals);

    // led
    // on device change, get current device led state
    addDisposable(
        repository.currentDevice().subscribe(
            device -> {
              // Only requests the LED state; the answer arrives through the client's led() stream
              // in observePeerConnection, is stored in the repository, and then comes back through
              // repository.led().
              Timber.d("fetch led for device: %s", device.realmGet$deviceId());
              application.peerConnectionClient().getLED();
            }
        )
    );

    // led state
    repository.led()
        .map(ledState -> ledState.equals("on"))
        .subscribe(ledSubject);

    PublishSubject<Object> localApiSuccess = PublishSubject.create();

    addDisposable(
        application.peerConnectionClient().apiSuccess().subscribe(localApiSuccess::onNext)
    );

    BehaviorSubject<List<Object>> pendingLocalApiRequests =
        BehaviorSubject.createDefault(new ArrayList<>());

    // set led state
    addDisposable(
        ledChangedSubject.distinctUntilChanged()
            // call set LED
            .withLatestFrom(ledSubject, pendingLocalApiRequests, (newState, ledCurrentState, pendingLocalApiRequests2) -> {
              // a null result means the message could not be sent
              if (application.peerConnectionClient().setLED(newState) == null) {
                // When the message cannot be sent, the state held before the request goes out on
                // ledErrorSubject.
                ledErrorSubject.onNext(ledCurrentState);
              }

              // Returned whatever the send outcome, and used only for the debug log.
              return newState;
            })
            .subscribe(val -> Timber.d("attempting to change led to %s", val))
    );

    // can change brightness
    Observable
        .combineLatest(
            ledSubject,
            repository.currentDevice(),
            (isOn, device) -> isOn && device.realmGet$deviceLEDSlider()
        )
        .subscribe(canAdjustBrightnessSubject);

    // on device change, get current brightness
    addDisposable(
        repository.currentDevice().subscribe(
            device -> application.peerConnectionClient().getBrightness()
        )
    );

    // The repository holds brightness as a fraction string that is scaled to a truncated
    // percentage, e.g. "0.756" becomes 75. distinctUntilChanged runs on the raw strings, so "0.5"
    // and "0.50" both pass, and a non-numeric string throws NumberFormatException in the stream.
    repository.brightness()
        .observeOn(AndroidSchedulers.mainThread())
        .distinctUntilChanged()
        .map(brightness -> (int) (Float.parseFloat(brightness) * 100))
        .subscribe(brightnessSubject);

    // Outbound brightness path: repeated values are dropped, and each new percentage is converted
    // to a fraction string for the peer connection client.
    addDisposable(
        brightnessChangedSubject
            .distinctUntilChanged()
            .map(brightness -> {
              Timber.d("IR MODE CHANGED: %s", irMode);

              // Float division keeps the fraction: 75 / 100f is 0.75, sent as "0.75".
              return Float.toString(brightness / 100f);
            })
            .subscribe(value -> application.peerConnectionClient().setBrightness(value))
    );

    // video quality
    // get video quality on service update
    repository.videoQuality()
        .observeOn(AndroidSchedulers.mainThread())
        .distinctUntilChanged()
        .subscribe(videoQuality);

    // set video quality
    addDisposable(
        videoQualityChanged
            .distinctUntilChanged()
            .withLatestFrom(
                repository.currentDeviceId(),
                DeviceVideoQuality::new
            )
            .flatMapSingle(deviceQuality -> {
              // The server response is discarded and replaced by the device/quality pair, so the
              // subscriber knows which device and value the update was made for.
              return client
                  .updateDeviceState(deviceQuality.deviceId, new DeviceStateRequest(deviceQuality.videoQuality))
                  .onErrorResumeNext(new ErrorHandlerFunction<>())
                  .map(serverResponse -> deviceQuality);
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(deviceQuality -> {
              // Runs only after the server call has emitted; the reboot is skipped when no client
              // exists, and the repository is updated after the reboot request.
              if (application.peerConnectionClient() != null) {
                application.peerConnectionClient().reboot();
              }

              repository.setDeviceVideoQuality(deviceQuality.deviceId, deviceQuality.videoQuality);
            })
    );

    // revert videoQuality, if the server update wasn't successful
    revertVideoQualitySubject2
        .withLatestFrom(repository.videoQuality(), (ignore, currentQuality) -> currentQuality)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(videoQuality);

    // on device change, get current IR mode
    addDisposable(
        repository.currentDevice().subscribe(
            device -> application.peerConnectionClient().getIrMode()
        )
    );

    // irMode: 0 = on, 1 = auto, 2 = off
    repository.irMode()
        .map(String::toUpperCase)
        .map(irMode -> {
          // The value was upper-cased first, so "on" and "On" match too; "AUTO" and any
          // unrecognised string map to 1.
          switch (irMode) {
            case "ON": return 0;
            case "OFF": return 2;
          }
          return 1;
        })
        .subscribe(irMode);

    // Reverse of the mapping above: 0 becomes "ON", 2 becomes "OFF", and 1 or any other index
    // becomes "AUTO".
    addDisposable(
        irModeChanged
            .distinctUntilChanged()
            .map(irModeIndex -> {
              Timber.d("IR MODE CHANGED: %s", irModeIndex);

              switch (irModeIndex) {
                case 0: return "ON";
                case 2: return "OFF";
              }

              return "AUTO";
            })
            .subscribe(mode -> application.peerConnectionClient().setIrMode(mode))
    );

    // appTheme
    repository.appTheme().subscribe(appThemeSubject);

    // admin
    repository.currentUser().map(User::isAdmin).subscribe(isAdminSubject);

    // on service connected
    addDisposable(
        repository.serviceConnected()
            .filter(connected -> connected)
            .subscribe(
                connected -> {
                  Timber.d("service connected");
                  // Runs on every true from serviceConnected; each run adds a new set of
                  // subscriptions to whichever client the application returns at that moment.
                  observePeerConnection();
                }
            )
    );

    // device access
    addDisposable(
        repository
            .currentDeviceWrapper()
            .observeOn(AndroidSchedulers.mainThread())
            .filter(deviceWrapper -> deviceWrapper.device != null)
            .map(deviceWrapper -> deviceWrapper.device)
            .subscribe(
                device -> {
                  // "live" and "none" both give true; a null value or any other string gives
                  // false.
                  String deviceAccess = device.realmGet$deviceAccess();
                  if(deviceAccess != null) {
                    if (device.realmGet$deviceAccess().equals("live")) {
                      noAccessSubject.onNext(true);
                    } else if (device.realmGet$deviceAccess().equals("none")) {
                      noAccessSubject.onNext(true);
                    } else {
                      noAccessSubject.onNext(false);
                    }
                  } else {
                    noAccessSubject.onNext(false);
                  }

                }
            )
    );


    repository
        .currentDevice()
        .map(currentDevice -> currentDevice.realmGet$vitalsDisplay().equals("vitals"))
        .subscribe(isVitalsDisplay);

    // Covers the case where a client already exists before serviceConnected emits true.
    observePeerConnection();
  }

  public Observable<Boolean> isVitalsDisplay() {
    return isVitalsDisplay;
  }

  /**
   * Does nothing when there is no client. Otherwise each report is paired with the device id
   * current at that moment, so it is stored for that device; the LED boolean is stored as
   * "on"/"off", which matches the "on" check on repository.led() in the constructor.
   */
  private void observePeerConnection() {
    Timber.d("observe peer connection");
    if (application.peerConnectionClient() == null) return;

    // irMode
    addDisposable(
        application.peerConnectionClient()
            .irMode()
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .withLatestFrom(
                repository.currentDeviceId(),
                (mode, deviceId) -> new Pair<>(deviceId, mode))
            .subscribe(pair -> repository.setDeviceIrMode(pair.first, pair.second))
    );

    // led
    addDisposable(
        application.peerConnectionClient()
            .led()
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .withLatestFrom(
                repository.currentDeviceId(),
                (isOn, deviceId) -> new Pair<>(deviceId, isOn))
            .subscribe(pair -> repository.setDeviceLed(pair.first, pair.second ? "on" : "off"))
    );

    // brightness
    addDisposable(
        application.peerConnectionClient()
            .brightness()
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .withLatestFrom(
                repository.currentDeviceId(),
                (brightness, deviceId) -> new Pair<>(deviceId, brightness)
            )
            .subscribe(pair -> repository.setDeviceBrightness(pair.first, pair.second))
    );

    // LAN status
    application.peerConnectionClient()
        .apiAvailable()
        .observeOn(AndroidSchedulers.mainThread())
        .distinctUntilChanged()
        .subscribe(enableControlsSubject);
  }

  /**
   * Carries the device id and quality through the server call so the subscriber can store the
   * value for the right device.
   */
  private static class DeviceVideoQuality {
    final String deviceId;
    final int videoQuality;

    /**
     * The parameter order (quality, deviceId) matches withLatestFrom's (item, latest) combiner
     * arguments, which lets DeviceVideoQuality::new be used as the combiner.
     */
    DeviceVideoQuality(int videoQuality, String deviceId) {
      this.deviceId = deviceId;
      this.videoQuality = videoQuality;
    }
  }
}
