/*
 * Turns two screen events into work. On each resume, if a device was given, it fetches that
 * device's capabilities from the API client and stores them in the repository under the device id,
 * on the main thread. On each next-step request it picks the following screen and emits on one of
 * two output streams. A failed fetch goes to the shared error handler, which reports it on
 * serverError and never emits, so nothing is stored and later resumes still run.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceCapabilities;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class InstallationGuideViewModel extends MikuViewModel {

	private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
	public void onResume() { onResumeSubject.onNext(true); }

	private final PublishSubject<Boolean> nextStepSubject = PublishSubject.create();
	public void nextStep() { nextStepSubject.onNext(true); }

	private final PublishSubject<Boolean> startSetupSuccessActivitySubject = PublishSubject.create();
	public Observable<Boolean> startSetupSuccessActivity() { return startSetupSuccessActivitySubject; }

	private final PublishSubject<Device> startDevicePositioningActivitySubject = PublishSubject.create();
	public Observable<Device> startDevicePositioningActivity() { return startDevicePositioningActivitySubject; }

	public InstallationGuideViewModel(MikuApplication application, final Device device) {
		super(application);

		// fetches and stores the device capabilities on resume
		addDisposable(onResumeSubject
				.filter(onResume -> device != null)
				.map((Boolean success) -> device.realmGet$deviceId())
				.flatMapSingle(deviceId -> client.getDeviceCapabilities(deviceId)
						.onErrorResumeNext(new ErrorHandlerFunction<>())
						.map(deviceCapabilities -> new Pair<>(deviceId, deviceCapabilities))
				)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((Pair<String, DeviceCapabilities> response) -> {
							// The id is carried in the Pair because the earlier map replaced the
							// event with it; the store call needs it to key the capabilities.
							String deviceId = response.first;
							DeviceCapabilities deviceCapabilities = response.second;
							Timber.tag("~cap").d("deviceCapabilities: %s", deviceCapabilities);
							repository.setDeviceCapabilities(deviceId, deviceCapabilities);
						}
				));

		addDisposable(nextStepSubject.subscribe(success -> {
			// With no device, or with positioning turned off, the flow goes straight to the
			// success screen; a null device, for example, emits true on startSetupSuccessActivity.
			if (device != null && device.realmGet$devicePositioning()) {
				startDevicePositioningActivitySubject.onNext(device);
			} else {
				startSetupSuccessActivitySubject.onNext(true);
			}
		}));
	}
}
