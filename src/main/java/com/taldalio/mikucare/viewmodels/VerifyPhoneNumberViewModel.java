/*
 * Lets a user enter a phone number and country, saves it to the profile, then asks the AWS Mobile
 * Client to send a verification code for the phone_number attribute. Submit joins the latest raw
 * number and country code into an E.164 request, updates the profile, re-reads the user, stores it
 * in the repository and passes it on. Each saved user triggers verify: success emits a
 * CognitoResult for the confirmation step, and failure is logged, reported to analytics and
 * emitted as an error. Skip reports whether the flow may finish, judged on the pending invitation.
 * The constructor seeds the number and country streams from the default number, so submit works
 * before any edit.
 */
package com.taldalio.mikucare.viewmodels;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.UserCodeDeliveryDetails;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.PhoneHelper;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.services.requests.ProfileRequest;
import com.taldalio.mikucare.viewmodels.data.CognitoResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class VerifyPhoneNumberViewModel extends MikuViewModel {
    private static final String TAG = "VerifyPhoneNumberVM";

    /**
     * Formatted number for display; user typing does not update it, only the raw stream below.
     */
    private final BehaviorSubject<String> phoneNumberSubject = BehaviorSubject.create();
    private final PublishSubject<String> changePhoneNumberSubject = PublishSubject.create();
    private final PublishSubject<Boolean> submitSubject = PublishSubject.create();
    private final PublishSubject<User> userSavedSubject = PublishSubject.create();
    private final PublishSubject<CognitoResult> confirmPhoneSubject = PublishSubject.create();
    private final PublishSubject<String> errorSubject = PublishSubject.create();
    private final PublishSubject<Boolean> skipSubject = PublishSubject.create();
    private final PublishSubject<Boolean> doneSubject = PublishSubject.create();
    /**
     * Country code for display, set once in the constructor; changes from the user go to the
     * stream below.
     */
    private final BehaviorSubject<String> countryNameCodeSubject = BehaviorSubject.create();
    private final PublishSubject<String> changeCountryNameCodeSubject = PublishSubject.create();

    /**
     * Converted to a String before being stored, so the subject never holds the caller's
     * CharSequence.
     */
    public void phoneNumber(CharSequence phoneNumber) {
        changePhoneNumberSubject.onNext(phoneNumber.toString());
    }

    public void submit() {
        submitSubject.onNext(true);
    }

    public void skip() {
        skipSubject.onNext(true);
    }

    public void countryNameCode(String number) {
        changeCountryNameCodeSubject.onNext(number);
    }

    public Observable<String> phoneNumber() {
        return phoneNumberSubject;
    }

    public Observable<CognitoResult> confirmPhone() {
        return confirmPhoneSubject;
    }

    public Observable<Boolean> done() {
        return doneSubject;
    }

    public Observable<String> error() {
        return errorSubject;
    }

    public Observable<String> countryNameCode() {
        return countryNameCodeSubject;
    }

    /**
     * username, password, pushId and partnerInvite are captured for every CognitoResult;
     * partnerInvite also decides what skip reports.
     */
    public VerifyPhoneNumberViewModel(MikuApplication application, String defaultPhoneNumber, String username, String password, int pushId, boolean partnerInvite) {
        super(application);

        // withLatestFrom needs both the phone number and the country code to have been emitted;
        // the constructor seeds both from the default number.
        submitSubject
                .withLatestFrom(changePhoneNumberSubject, changeCountryNameCodeSubject,
                        (submit, phoneNumber, nameCode) -> {
                            // Only the phone field is set, as the E.164 form of the raw input for
                            // the chosen country.
                            ProfileRequest req = new ProfileRequest();
                            req.phone = PhoneHelper.formatE164Number(nameCode, phoneNumber);
                            return req;
                        })
                .flatMapSingle(request -> client.updateUser(request).onErrorResumeNext(new ErrorHandlerFunction<>()))
                .flatMapSingle(profileResponse -> client.me().onErrorResumeNext(new ErrorHandlerFunction<>()))
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> response.user)
                .doOnNext(repository::setUser)
                .subscribe(userSavedSubject);

        // Every saved user starts a new verification; the result carries the stored phone plus the
        // constructor's credentials, and the remaining slots stay null.
        addDisposable(userSavedSubject
                .map(user -> new CognitoResult(user.realmGet$phone(), username, password, null, pushId, partnerInvite, null, null))
                .subscribe(this::verify));

        // Done is true when the invitation has both otp and id, or when this is not a partner
        // invite; e.g. a partner invite with a null otp gives false. Skips before any invitation
        // is known are dropped.
        skipSubject
                .withLatestFrom(repository.invitation(), (skip, invitation) -> invitation)
                .map(invitation -> (invitation.otp != null && invitation.id != null) || !partnerInvite)
                .subscribe(doneSubject);

        // The country code is taken from the default number and then feeds both the display stream
        // and the submit stream.
        String nameCode = PhoneHelper.countryCode(defaultPhoneNumber);

        countryNameCodeSubject.onNext(nameCode);
        changeCountryNameCodeSubject.onNext(nameCode);
        // Display gets the number formatted for that country, while the submit stream gets the raw
        // default, which is reformatted to E.164 on submit.
        phoneNumberSubject.onNext(PhoneHelper.formatNumber(nameCode, defaultPhoneNumber));
        changePhoneNumberSubject.onNext(defaultPhoneNumber);
    }

    /**
     * The delivery details are not read; success only forwards the prepared result.
     */
    private void verify(CognitoResult result) {
        AWSMobileClient.getInstance().verifyUserAttribute("phone_number", new Callback<UserCodeDeliveryDetails>() {
            @Override
            public void onResult(UserCodeDeliveryDetails details) {
                confirmPhoneSubject.onNext(result);
            }

            @Override
            public void onError(Exception e) {
                Timber.tag(TAG).e(e.getLocalizedMessage());
                handleError(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Each error is sent to analytics as an Other_LoginError event with the message under
     * ErrorCode before reaching the view.
     */
    private void handleError(String error) {
        Map<String, String> params = new HashMap<>();
        params.put("ErrorCode", error);
        application.analytics().logEvent("Other_LoginError", params);
        errorSubject.onNext(error);
    }
}
