/*
 * Runs the crib positioning screen as a small state machine held in positioningStateSubject, which
 * starts at INIT and moves to ACTIVE or ERROR. Next clicks advance the state. In ACTIVE, a next
 * click instead asks the view through getROI() to hand back its drawn region. The view answers
 * through saveROI(), where the region is checked and sent to the peer connection client; if it is
 * valid, it is also stored for the device before done() fires. While the monitor is active the
 * speaker is muted, and the speaker setting read at construction is restored afterwards.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.CribCorners;
import com.taldalio.mikucare.services.responses.SuccessResponse;
import com.taldalio.mikucare.ui.views.DrawView;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class DevicePositioningViewModel extends MonitorViewModel {
    public static final int POSITIONING_STATE_INIT = 0;
    public static final int POSITIONING_STATE_ACTIVE = 1;
    public static final int POSITIONING_STATE_ERROR = 2;

    /**
     * The default value matters: withLatestFrom in the constructor drops clicks until this subject
     * has emitted, so seeding INIT lets the very first next click count.
     */
    private final BehaviorSubject<Integer> positioningStateSubject = BehaviorSubject.createDefault(POSITIONING_STATE_INIT);
    private final PublishSubject<Boolean> clickNextSubject = PublishSubject.create();
    private final PublishSubject<Boolean> saveSubject = PublishSubject.create();
    private final PublishSubject<Boolean> doneSubject = PublishSubject.create();
    private final PublishSubject<Boolean> clickPositionCameraSubject = PublishSubject.create();
    private final PublishSubject<Boolean> clickWatchVideoSubject = PublishSubject.create();
    private final PublishSubject<DrawView.ROI> roiSubject = PublishSubject.create();
    private final BehaviorSubject<CribCorners> cribCornersSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> displayInvalidSubject = PublishSubject.create();

    public void clickNext() {
        clickNextSubject.onNext(true);
    }
    public void clickPositionCamera() {
        clickPositionCameraSubject.onNext(true);
    }
    public void clickWatchVideo() {
        clickWatchVideoSubject.onNext(true);
    }
    public void saveROI(DrawView.ROI roi) { roiSubject.onNext(roi); }

    public Observable<Integer> state() {
        return positioningStateSubject;
    }
    public Observable<Boolean> done() {
        return doneSubject;
    }
    public Observable<Boolean> getROI() {
        return saveSubject;
    }
    public Observable<CribCorners> cribCorners() {
        return cribCornersSubject;
    }
    public Observable<Boolean> displayInvalid() {
        return displayInvalidSubject;
    }

    /**
     * Logs the failure, moves the screen into the ERROR state, and returns a Single that never
     * emits, so the failed chain stops instead of passing an error downstream.
     */
    private final ErrorHandlerFunction<SuccessResponse> roiErrorFunction = new ErrorHandlerFunction<SuccessResponse>() {
        @Override
        public SingleSource<SuccessResponse> apply(Throwable throwable) {
            Timber.e(throwable.getLocalizedMessage());
            positioningStateSubject.onNext(POSITIONING_STATE_ERROR);
            return Single.never();
        }
    };

    public DevicePositioningViewModel(MikuApplication application, String deviceId) {
        super(application, true);
        repository.setCurrentDeviceId(deviceId);
        // The current device id is set first. The crib corners subject then mirrors the roi of
        // each device the repository emits, and as a subscribed subject it also takes on that
        // source's completion or error.
        repository.currentDevice().map(device -> device.roi()).subscribe(cribCornersSubject);

        // Example: in INIT a click yields ACTIVE; in ACTIVE it fires saveSubject and keeps ACTIVE;
        // in ERROR it fires doneSubject and keeps ERROR. The state is re-emitted even when
        // unchanged, and saveSubject or doneSubject fires inside the combiner before that
        // re-emission.
        clickNextSubject
                .withLatestFrom(positioningStateSubject, (ignored, state) -> {
                    if (state == POSITIONING_STATE_INIT) {
                        return POSITIONING_STATE_ACTIVE;
                    } else if (state == POSITIONING_STATE_ACTIVE) {
                        saveSubject.onNext(true);
                        return state;
                    } else if (state == POSITIONING_STATE_ERROR) {
                        doneSubject.onNext(true);
                    }
                    return state;
                })
                .subscribe(positioningStateSubject);

        // These jump straight to a state from any state, including ERROR: positioning the camera
        // goes to ACTIVE, and watching the video goes back to INIT.
        clickPositionCameraSubject
                .map(__ -> POSITIONING_STATE_ACTIVE)
                .subscribe(positioningStateSubject);
        clickWatchVideoSubject
                .map(__ -> POSITIONING_STATE_INIT)
                .subscribe(positioningStateSubject);

        // Example: an area of 0.5 gives a valid result, while exactly 0.2 or 0.8 falls outside the
        // open range and is marked invalid.
        addDisposable(
                roiSubject
                        .map(roi -> {
                            // the marked area must cover between 20% and 80% of the frame
                            boolean valid = roi.area > 0.2 && roi.area < 0.8;
                            return new CribCorners(roi.corners, valid);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(cribCorners -> {
                            Timber.d("saved roi");
                            // The region is applied to the stream even when it is invalid. Only a
                            // valid one is persisted and completes the flow; otherwise the view is
                            // told to show the invalid message.
                            application.peerConnectionClient().setROI(cribCorners);
                            if (cribCorners.valid) {
                                repository.setDeviceRoi(deviceId, cribCorners);
                                doneSubject.onNext(true);
                            } else {
                                displayInvalidSubject.onNext(true);
                            }
                        })
        );

        // Captured once here, so turning the monitor off restores the speaker setting from
        // construction time, not any change made later.
        final boolean speaker = application.peerConnectionClient().getSpeaker();
        addDisposable(
                isActive.subscribe(active -> {
                    if (active) {
                        application.peerConnectionClient().setSpeaker(false);
                    } else {
                        application.peerConnectionClient().setSpeaker(speaker);
                    }
                })
        );
    }
}
