/*
 * Loads the detail of one device activity once, at construction, and publishes its video URL on
 * the main thread. The BehaviorSubject replays the URL to views that subscribe later.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.DeviceActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

public class DeviceVideoViewModel extends MikuViewModel {
    private final BehaviorSubject<String> videoUrl;

    public Observable<String> videoUrl() { return videoUrl; }

    public DeviceVideoViewModel(MikuApplication application, DeviceActivity deviceActivity) {
        super(application);
        videoUrl = BehaviorSubject.create();

        addDisposable(
                client.deviceActivityDetail(deviceActivity.deviceId, deviceActivity.activityId)
                        .onErrorResumeNext(new ErrorHandlerFunction<>())
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(response -> response.data != null && response.data.videoUrl != null)
                        .map(response -> response.data.videoUrl)
                        .subscribe(videoUrl::onNext)
        );
    }
}
