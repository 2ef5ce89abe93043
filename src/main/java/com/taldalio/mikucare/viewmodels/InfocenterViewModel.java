/*
 * Serves the info center screen by building web credentials from the user id, the current device
 * id and an auth token. It opens device positioning for a current device that supports it. On each
 * resume it fetches the notification count with device and locale details, then marks every
 * returned notification as read through a separate per-notification stream that takes a fresh
 * token each time.
 */
package com.taldalio.mikucare.viewmodels;

import android.os.Build;
import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.services.requests.MikucareReadNotificationRequest;
import com.taldalio.mikucare.services.responses.MikucareNotification;
import com.taldalio.mikucare.services.responses.MikucareNotifications;
import com.taldalio.mikucare.viewmodels.data.WebCredentials;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Locale;

import timber.log.Timber;

public class InfocenterViewModel extends MikuViewModel {
  private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
  /**
   * Re-emitted with a newly requested token whenever the user or the current device id changes;
   * null users are skipped.
   */
  private final BehaviorSubject<WebCredentials> credsSubject = BehaviorSubject.create();
  private final PublishSubject<Boolean> clickDevicePositioningSubject = PublishSubject.create();
  private final PublishSubject<Device> startDevicePositioningActivitySubject = PublishSubject.create();
  /**
   * Carries notification ids from the fetch stream to the read stream.
   */
  private final PublishSubject<Integer> readNotificationSubject = PublishSubject.create();

  public void clickDevicePositioning() {
    clickDevicePositioningSubject.onNext(true);
  }

  public void onResume() {
    onResumeSubject.onNext(true);
  }

  public Observable<WebCredentials> creds() {
    return credsSubject;
  }

  public Observable<Device> startDevicePositioningActivity() {
    return startDevicePositioningActivitySubject;
  }

  public InfocenterViewModel(MikuApplication application) {
    super(application);
    Observable.combineLatest(
        repository.currentUser(),
        repository.currentDeviceId(),
        Pair::new
    )
        .filter(pair -> pair.first != null)
        .flatMap(pair -> {
          String userId = pair.first.realmGet$userId();
          String deviceId = pair.second;

          return application.cognitoToken()
              .doOnError(e -> Timber.e("token error: %s", e.getLocalizedMessage()))
              .map(cognitoToken -> new WebCredentials(userId, deviceId, cognitoToken));
        })
        .subscribe(credsSubject);

    // A click opens positioning only when there is a current device whose positioning flag is
    // true; otherwise the click is ignored.
    clickDevicePositioningSubject
        .withLatestFrom(
            repository.currentDeviceWrapper(),
            (ignore, deviceWrapper) -> deviceWrapper
        )
        .filter(deviceWrapper -> deviceWrapper.device != null)
        .map(deviceWrapper -> deviceWrapper.device)
        .filter(device -> device.realmGet$devicePositioning())
        .subscribe(startDevicePositioningActivitySubject);

    // fetch new infocenter notifications
    addDisposable(
        Observable.combineLatest(
            onResumeSubject,
            repository.currentUser(),
            repository.currentDeviceId(),
            (ignore, user, id) -> new Pair<>(user, id)
        )
            .filter(pair -> pair.first != null)
            .flatMap(pair -> {
              // A token error is logged and turned into an empty result, so that resume produces
              // no fetch but the stream keeps running for later resumes.
              String userId = pair.first.realmGet$userId();

              return application.cognitoToken()
                  .doOnError(e -> Timber.e("token error: %s", e.getLocalizedMessage()))
                  .map(cognitoToken -> new WebCredentials(userId, pair.second, cognitoToken))
                  .onErrorResumeNext(Observable.empty());
            })
            .flatMapSingle(creds -> {
              // The count request sends the device model, OS release, manufacturer and language,
              // the fixed type "android", and the hard-coded app version string.
              Timber.d("FETCH NOTIFICATIONS FROM INFOCENTER");
              String deviceModel = Build.MODEL;
              String deviceVersion = Build.VERSION.RELEASE;
              String appVersion = "1.4.1";
              String deviceManufacturer = Build.MANUFACTURER;
              String deviceLanguage = Locale.getDefault().getLanguage();
              String deviceType = "android";

              return application.mikucareClient().getNotificationCount(
                  creds.deviceId,
                  creds.token,
                  deviceType,
                  deviceModel,
                  deviceVersion,
                  appVersion,
                  deviceManufacturer,
                  deviceLanguage
              )
                  .onErrorResumeNext(new ErrorHandlerFunction<>());
            })
            .observeOn(AndroidSchedulers.mainThread())
            .map(notificationCount -> notificationCount.notifications)
            .subscribe(notifications -> {
              // Every id across all groups is queued for reading: two groups with 3 and 2 items
              // produce five read requests.
              for (MikucareNotifications group : notifications) {
                for (MikucareNotification notification : group.items) {
                  readNotificationSubject.onNext(notification.id);
                }
              }
            })
    );

    // read new notifications
    addDisposable(
        readNotificationSubject
            .flatMap(notificationId -> {
              // A fresh token is taken for each notification; a token error is logged and that
              // notification is skipped.
              return application.cognitoToken()
                  .doOnError(e -> Timber.e("token error: %s", e.getLocalizedMessage()))
                  .map(cognitoToken -> new Pair<>(notificationId, cognitoToken))
                  .onErrorResumeNext(Observable.empty());
            })
            .flatMap(pair -> {
              // pair.first is the notification id and pair.second the token taken for it.
              String token = pair.second;
              int notificationId = pair.first;
              Timber.d("READ NOTIFICATION: %s", notificationId);
              MikucareReadNotificationRequest request = new MikucareReadNotificationRequest(
                  token,
                  notificationId
              );

              // The Single becomes an Observable so a failed read can be logged and replaced by an
              // empty result; that notification is not retried and the stream stays alive.
              return application.mikucareClient().readNotification(request)
                  .toObservable()
                  .doOnError(e -> Timber.e("read notification error: %s", e.getLocalizedMessage()))
                  .onErrorResumeNext(Observable.empty());
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> Timber.d("read notification: %s", response))
    );
  }
}
