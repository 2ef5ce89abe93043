/*
 * Supplies a one-time code for sharing a device: the peer connection client is asked for a code at
 * construction and on each generate click, and every code it publishes is relayed to code() on the
 * main thread. A send click re-emits the most recent code on sendCode(). The device's subject
 * name, or Unknown, is published once for display.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class DeviceAccessViewModel extends MikuViewModel {

    private final PublishSubject<Boolean> generateCodeSubject = PublishSubject.create();
    private final BehaviorSubject<String> codeSubject = BehaviorSubject.create();

    private final PublishSubject<Boolean> clickSendCodeSubject = PublishSubject.create();
    private final PublishSubject<String> sendCodeSubject = PublishSubject.create();

    private final BehaviorSubject<String> deviceNameSubject = BehaviorSubject.create();

    public void clickGenerateCode() {
        generateCodeSubject.onNext(true);
    }

    public void clickSendCode() {
        clickSendCodeSubject.onNext(true);
    }

    public Observable<String> code() {
        return codeSubject;
    }

    public Observable<String> sendCode() {
        return sendCodeSubject;
    }

    public Observable<String> deviceName() {
        return deviceNameSubject;
    }

    public DeviceAccessViewModel(MikuApplication application, Device device) {
        super(application);

        // Requests a code at once so one can show without a click. The code arrives through the
        // otp stream below, not as a return value.
        application.peerConnectionClient().getOtp();

        addDisposable(generateCodeSubject.subscribe(b -> application.peerConnectionClient().getOtp()));

        // Codes are held in a BehaviorSubject, so the send pipeline below pairs each click with
        // the latest code. Send clicks made before the first code arrives are dropped.
        application.peerConnectionClient().otp()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(codeSubject);

        // removes bool trigger and passes code
        clickSendCodeSubject.withLatestFrom(
                codeSubject,
                (b, s) -> s
        ).subscribe(sendCodeSubject);

        // With a null device no name is emitted, and deviceName() stays empty.
        if(device != null) {
            deviceNameSubject.onNext(
                    device.realmGet$subjectName() != null ?
                            device.realmGet$subjectName() :
                            "Unknown"
            );
        }
    }
}
