/*
 * Drives the help center screen: analytics events for the email, phone and speed test actions, and
 * the data for a support email built from the device list and the current device id. It also gates
 * the test server toggle so only admins can turn it on, and handles the log-enable setting. That
 * setting is shown only when storage permission allows and is saved to the server before the
 * repository is updated.
 */
package com.taldalio.mikucare.viewmodels;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.models.UserSettings;
import com.taldalio.mikucare.viewmodels.data.CurrentDevices;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;

import timber.log.Timber;

public class HelpCenterViewModel extends MikuViewModel {
  private final PublishSubject<Boolean> sendEmail = PublishSubject.create();
  private final PublishSubject<CurrentDevices> composeEmail = PublishSubject.create();
  private final BehaviorSubject<Boolean> isAdminSubject = BehaviorSubject.create();
  private final PublishSubject<Boolean> testServerChangedSubject = PublishSubject.create();
  private final BehaviorSubject<Boolean> testServerSubject = BehaviorSubject.create();
  private final BehaviorSubject<Boolean> enableLogsSubject = BehaviorSubject.create();
  private final PublishSubject<Boolean> setEnableLogsSubject = PublishSubject.create();
  private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();

  public void onResume() {
    onResumeSubject.onNext(true);
  }

  public void sendEmail() {
    HashMap<String, String> properties = new HashMap<>(1);
    properties.put("type", "email");
    application.analytics().logEvent("helpcenter_support", properties);

    sendEmail.onNext(true);
  }

  /**
   * Only logs the analytics event; nothing is emitted.
   */
  public void startPhone() {
    HashMap<String, String> properties = new HashMap<>(1);
    properties.put("type", "phone");
    application.analytics().logEvent("helpcenter_support", properties);
  }

  public void setTestServer(boolean testServer) {
    testServerChangedSubject.onNext(testServer);
  }

  /**
   * fromUser only decides whether the analytics event is logged; the value is sent to the server
   * in both cases.
   */
  public void setEnableLogs(boolean enableLogs, boolean fromUser) {
    if (fromUser) {
      HashMap<String, String> properties = new HashMap<>(1);
      properties.put("toggle", enableLogs ? "on" : "off");
      application.analytics().logEvent("helpcenter_logs", properties);
    }

    setEnableLogsSubject.onNext(enableLogs);
  }

  public void onSpeedTestClick() {
    application.analytics().logEvent("helpcenter_speedtest");
  }

  public Observable<CurrentDevices> composeEmail() {
    return composeEmail;
  }

  public Observable<Boolean> isAdmin() {
    return isAdminSubject;
  }

  public Observable<Boolean> testServer() {
    return testServerSubject;
  }

  public Observable<Boolean> enableLogs() {
    return enableLogsSubject;
  }

  public HelpCenterViewModel(MikuApplication application) {
    super(application);

    // Clicks are dropped until both the devices list and the device wrapper have emitted at least
    // once.
    sendEmail
        .withLatestFrom(
            repository.devices(),
            repository.currentDeviceWrapper(),
            (sendEmailBool, devicesList, deviceWrapper) -> {
              // Stays null when there is no current device; the email data is still emitted with
              // the full device list.
              String deviceId = null;

              if (deviceWrapper.device != null) {
                deviceId = deviceWrapper.device.realmGet$deviceId();
              }

              return new CurrentDevices(devicesList, deviceId);
            }
        )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(composeEmail);

    // admin
    repository.currentUser().map(User::isAdmin).subscribe(isAdminSubject);

    // test server
    addDisposable(
        testServerChangedSubject
            .withLatestFrom(isAdminSubject, (testServer, isAdmin) -> {
              // Non-admins always send false, so only an admin can turn the test API on;
              // isAdminSubject must have emitted before any toggle takes effect.
              if (!isAdmin) return false;
              return testServer;
            })
            .distinctUntilChanged()
            .subscribe(repository::setTestApi)
    );

    // Applies the same admin gate to the displayed value: non-admins see false whatever is stored.
    repository.testApi()
        .withLatestFrom(isAdminSubject, (testApi, isAdmin) -> {
          if (!isAdmin) return false;
          return testApi;
        })
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(testServerSubject);

    // enable logs
    Observable.combineLatest(
        onResumeSubject,
        repository.currentUser(),
        (ignore, currentUser) -> currentUser)
        .map(__ -> {
          // Re-evaluated on each resume or user change, and only after onResume has been called at
          // least once. Below Android 10 the stored flag is shown as false unless
          // WRITE_EXTERNAL_STORAGE is granted.
          boolean isSaving = repository.getLogsEnabled();

          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
              && ContextCompat.checkSelfPermission(
              application.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
            isSaving = false;
          }

          return isSaving;
        })
        .subscribe(enableLogsSubject);

    // The repository is updated only after the server call emits, using the settings object that
    // was sent.
    addDisposable(
        setEnableLogsSubject
            .withLatestFrom(
                repository.currentUser(),
                (enableLogs, currentUser) -> {
                  // A fresh settings object sets enableLog and enableLogPerm to the same value and
                  // copies sendLog from the current user's settings, so that flag is kept
                  // unchanged.
                  UserSettings settings = new UserSettings();
                  settings.realmSet$enableLog(enableLogs);
                  settings.realmSet$enableLogPerm(enableLogs);
                  settings.realmSet$sendLog(currentUser.realmGet$settings().realmGet$sendLog());
                  Timber.d("changing user settings: %s", settings.realmGet$enableLogPerm());
                  return settings;
                }
            )
            .flatMapSingle(
                updatedSettings -> client
                    .updateUserSettings(updatedSettings)
                    .onErrorResumeNext(new ErrorHandlerFunction<>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(ignore -> updatedSettings)
            )
            .subscribe(repository::setUserSettings)
    );
  }
}
