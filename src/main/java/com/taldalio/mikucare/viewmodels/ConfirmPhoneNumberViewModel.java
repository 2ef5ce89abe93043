/*
 * Confirms a phone number with an SMS code in one of three modes picked by confirmStatus, and
 * resends the code in the matching mode. Submit and resend taps are routed by mode to the matching
 * AWSMobileClient call. Each successful path ends on confirmedSubject, which reads the ID token's
 * phone_number_verified claim. If the claim is not "true", the code first enables multi-factor
 * authentication on the app's backend. Success is then turned into a done value that depends on
 * the stored invitation and the newUser flag. Every failure is reported as a message on
 * errorSubject, which also clears the submitting flag.
 */
package com.taldalio.mikucare.viewmodels;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.mobile.client.results.Tokens;
import com.amazonaws.mobile.client.results.UserCodeDeliveryDetails;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.services.requests.MultiFactorAuthenticationRequest;
import com.taldalio.mikucare.services.responses.SuccessResponse;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Objects;

import timber.log.Timber;

public class ConfirmPhoneNumberViewModel extends MikuViewModel {

    private static final String TAG = "ConfirmPhoneNumberVM";

    private final PublishSubject<String> codeSubject = PublishSubject.create();
    private final PublishSubject<Boolean> submitSubject = PublishSubject.create();
    private final PublishSubject<Boolean> successSubject = PublishSubject.create();
    private final PublishSubject<Boolean> resendSubject = PublishSubject.create();
    private final PublishSubject<String> errorSubject = PublishSubject.create();
    /**
     * BehaviorSubject, so a screen that subscribes after construction still receives the phone
     * number passed in.
     */
    private final BehaviorSubject<String> phoneNumberSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> confirmedSubject = PublishSubject.create();
    private final PublishSubject<Boolean> doneSubject = PublishSubject.create();
    /**
     * Starts false, so a new subscriber sees "not submitting" before any tap.
     */
    private final BehaviorSubject<Boolean> isSubmittingSubject = BehaviorSubject.createDefault(false);

    public void code(CharSequence charSequence) {
        codeSubject.onNext(charSequence.toString());
    }

    public void submit() {
        submitSubject.onNext(true);
    }

    public void resend() {
        resendSubject.onNext(true);
    }

    public Observable<String> phoneNumber() {
        return phoneNumberSubject;
    }

    public Observable<Boolean> done() {
        return doneSubject;
    }

    public Observable<String> error() {
        return errorSubject;
    }

    public Observable<Boolean> isSubmitting() {
        return isSubmittingSubject;
    }

    /**
     * username and password are used only in modes 2 and 3, where sign-in or sign-up is repeated.
     * phoneNumber is only shown to the screen.
     */
    public ConfirmPhoneNumberViewModel(MikuApplication application, String phoneNumber, String username, String password,
                                       int confirmStatus, boolean newUser) {
        super(application);
        Timber.tag(TAG).d("init phone number VM with phone: %s status: %s", phoneNumber, confirmStatus);
        // 1 = verify user attribute, 2 = confirm sign in, 3 = confirm sign up
        PublishSubject<Integer> confirmStatusSubject = PublishSubject.create();
        // Every submit and resend pipeline reads the mode with withLatestFrom. Exactly one filter
        // matches per tap, so a tap never fires two AWSMobileClient calls.
        addDisposable(submitSubject
                .withLatestFrom(confirmStatusSubject, (b, c) -> c)
                .filter(c -> c == 1)
                .withLatestFrom(codeSubject, (c, i) -> i)
                .subscribe(this::verifyCode));
        // Mode 1 resend asks the server to send a new attribute verification code, and the
        // response does not touch the code already typed.
        addDisposable(resendSubject
                .withLatestFrom(confirmStatusSubject, (b, c) -> c)
                .filter(c -> c == 1)
                .subscribe(c -> resendCode()));
        // The claim check runs after every successful confirmation, whatever the mode. If the
        // tokens cannot be read, the session is torn down: sign-out, cleared preferences,
        // disconnected peer connection and unauthenticated state, before the error is shown.
        addDisposable(confirmedSubject.subscribe(b -> AWSMobileClient.getInstance().getTokens(new Callback<Tokens>() {
            @Override
            public void onResult(Tokens tokens) {
                String phoneIsVerified = tokens.getIdToken().getClaim("phone_number_verified");
                Timber.tag(TAG).d("PHONE IS VERIFIED: %s", phoneIsVerified);
                if (phoneIsVerified.equals("true")) {
                    successSubject.onNext(true);
                } else {
                    setMfaSettings();
                }
            }

            @Override
            public void onError(Exception error) {
                AWSMobileClient.getInstance().signOut();
                repository.clearPreferences();
                application.peerConnectionClient().hardDisconnect();
                repository.setAuthenticated(false);
                errorSubject.onNext(Objects.requireNonNull(error.getLocalizedMessage()));
            }
        })));
        // A submit sets the flag true, while an error or a resend sets it false. A success emits
        // nothing here, so the flag stays true while the screen acts on done.
        submitSubject.map(b -> true).subscribe(isSubmittingSubject);
        errorSubject.map(b -> false).subscribe(isSubmittingSubject);
        resendSubject.map(b -> false).subscribe(isSubmittingSubject);
        // Mode 2 finishes a sign-in that is waiting on an SMS code, and its resend repeats the
        // whole sign-in with the stored credentials.
        addDisposable(submitSubject
                .withLatestFrom(confirmStatusSubject, (b, c) -> c)
                .filter(c -> c == 2)
                .withLatestFrom(codeSubject, (c, i) -> i)
                .subscribe(this::confirmSignIn));
        addDisposable(resendSubject
                .withLatestFrom(confirmStatusSubject, (b, c) -> c)
                .filter(c -> c == 2)
                .subscribe(c -> resendSignIn(username, password)));
        // Mode 3 confirms a new account, and confirmSignUp then signs in with the same
        // credentials, so this mode also ends on confirmedSubject.
        addDisposable(submitSubject
                .withLatestFrom(confirmStatusSubject, (b, c) -> c)
                .filter(c -> c == 3)
                .withLatestFrom(codeSubject, (c, i) -> i)
                .subscribe(code -> confirmSignUp(username, password, code)));
        addDisposable(resendSubject
                .withLatestFrom(confirmStatusSubject, (b, c) -> c)
                .filter(c -> c == 3)
                .subscribe(c -> resendSignUp(username)));
        // These emissions must come after every subscription above. Both are plain emissions, and
        // confirmStatusSubject is a PublishSubject that does not replay, so a withLatestFrom
        // subscribed later would never see the mode and would drop every tap.
        phoneNumberSubject.onNext(phoneNumber);
        confirmStatusSubject.onNext(confirmStatus);

        // if newUser is true only proceed if an invitation has been added otherwise proceed
        successSubject
                .withLatestFrom(repository.invitation(), (b, i) -> i)
                .map(i -> {
                    // An invitation counts only when both otp and id are set. A new user without
                    // one gets done=false, and everyone else gets true. Example: newUser=true and
                    // otp=null gives false, while newUser=false gives true even without an
                    // invitation. A success that arrives before repository.invitation() has
                    // emitted is dropped.
                    boolean hasInvitation = false;
                    if (i.otp != null && i.id != null) {
                        hasInvitation = true;
                    }
                    Timber.d("success with invitation: %s and new user: %s", hasInvitation, newUser);
                    if (!hasInvitation && newUser) {
                        return false;
                    } else {
                        return true;
                    }
                })
                .subscribe(doneSubject);
        // A code of exactly 6 characters submits on its own. This subscription is made after the
        // submit pipelines subscribed to codeSubject, so they already hold the new code when this
        // submit fires. A 7-character code is never auto-submitted.
        addDisposable(codeSubject
                .filter(code -> code.length() == 6)
                .subscribe(code -> submitSubject.onNext(true)));
    }

    /**
     * Mode 1: the code is checked against the phone_number attribute of the signed-in user.
     */
    private void verifyCode(String code) {
        Timber.tag(TAG).d("verify code: %s", code);
        AWSMobileClient.getInstance().confirmVerifyUserAttribute("phone_number", code, new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                Timber.tag(TAG).d("confirmed");
                confirmedSubject.onNext(true);
            }

            @Override
            public void onError(Exception e) {
                Timber.tag(TAG).e("error confirming user attribute - continue anyway");
                // Without an exception object, the failure is treated like a success and continues
                // to the claim check.
                if (e != null) {
                    e.printStackTrace();
                    errorSubject.onNext("Sorry, we could not verify that code. " + e.getLocalizedMessage());
                } else {
                    Timber.tag(TAG).d("confirmed");
                    confirmedSubject.onNext(true);
                }
            }
        });
    }

    /**
     * Only a failed resend reaches the screen. A successful resend is logged and nothing else.
     */
    private void resendCode() {
        Timber.tag(TAG).d("resend code");
        AWSMobileClient.getInstance().verifyUserAttribute("phone_number", new Callback<UserCodeDeliveryDetails>() {
            @Override
            public void onResult(UserCodeDeliveryDetails result) {
                Timber.tag(TAG).d("resent");
            }

            @Override
            public void onError(Exception e) {
                Timber.tag(TAG).e("error resending code: %s", e.getLocalizedMessage());
                errorSubject.onNext("Sorry, we could not resend a code.");
            }
        });
    }

    /**
     * Only DONE moves on to the claim check. SMS_MFA, a new-password demand and any other state
     * are all reported as errors, because in this mode the code should have completed sign-in.
     */
    private void confirmSignIn(String code) {
        Timber.tag(TAG).d("confirm sign in code: %s", code);
        AWSMobileClient.getInstance().confirmSignIn(code, new Callback<SignInResult>() {
            @Override
            public void onResult(SignInResult signInResult) {
                Timber.tag(TAG).d("Sign-in callback state: %s", signInResult.getSignInState());
                switch (signInResult.getSignInState()) {
                    case DONE:
                        Timber.tag(TAG).d("Sign-in done.");
                        confirmedSubject.onNext(true);
                        break;
                    case SMS_MFA:
                        Timber.tag(TAG).d("Please confirm sign-in with SMS.");
                        errorSubject.onNext("Sorry, we could not confirm your phone number.");
                        break;
                    case NEW_PASSWORD_REQUIRED:
                        Timber.tag(TAG).d("Please confirm sign-in with new password.");
                        errorSubject.onNext("Sorry, we could not confirm your phone number. A new" +
                                " password is required.");
                        break;
                    default:
                        Timber.tag(TAG).d("Unsupported sign-in confirmation: %s", signInResult.getSignInState());
                        errorSubject.onNext("Sorry, we could not confirm your phone number. Using" +
                                " an unsupported sign-in confirmation.");
                        break;
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.tag(TAG).e("Sign-in error: %s", e.getLocalizedMessage());
                errorSubject.onNext("Sorry, we could not confirm your phone number.");
            }
        });
    }

    /**
     * Used both for a mode 2 resend and as the final step after sign-up. A fresh sign-in that ends
     * in SMS_MFA is logged only, because the server has sent a new code and the screen keeps
     * waiting for it.
     */
    private void resendSignIn(String username, String password) {
        Timber.tag(TAG).d("resend sign in %s", username);
        AWSMobileClient.getInstance().signIn(username, password, null, new Callback<SignInResult>() {
            @Override
            public void onResult(final SignInResult signInResult) {
                // Results are forwarded on the UI thread, so the screen receives these subjects
                // there.
                ThreadUtils.runOnUiThread(() -> {
                    Timber.tag(TAG).d("Sign-in callback state: %s", signInResult.getSignInState());
                    switch (signInResult.getSignInState()) {
                        case DONE:
                            Timber.tag(TAG).d("Sign-in done.");
                            confirmedSubject.onNext(true);
                            break;
                        case SMS_MFA:
                            Timber.tag(TAG).d("Please confirm sign-in with SMS.");
                            break;
                        case NEW_PASSWORD_REQUIRED:
                            Timber.tag(TAG).d("Please confirm sign-in with new password.");
                            errorSubject.onNext("Sorry, we could not resend a code. A new password is required.");
                            break;
                        default:
                            Timber.tag(TAG).d("Unsupported sign-in confirmation: %s", signInResult.getSignInState());
                            errorSubject.onNext("Sorry, we could not resend a code. Using an unsupported sign-in confirmation.");
                            break;
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Timber.tag(TAG).e("Sign-in error: %s", e.getLocalizedMessage());
                errorSubject.onNext("Sorry, we could not resend a code.");
            }
        });
    }

    /**
     * A confirmation state of false means the server still needs a code, so it is reported as an
     * error. A state of true immediately signs in with the same credentials to get a session for
     * the claim check.
     */
    private void confirmSignUp(String username, String password, String code) {
        Timber.tag(TAG).d("confirm sign up username=%s code=%s", username, code);
        AWSMobileClient.getInstance().confirmSignUp(username, code, new Callback<SignUpResult>() {
            @Override
            public void onResult(final SignUpResult signUpResult) {
                ThreadUtils.runOnUiThread(() -> {
                    Timber.tag(TAG).d("Sign-up callback state: %s", signUpResult.getConfirmationState());
                    if (!signUpResult.getConfirmationState()) {
                        final UserCodeDeliveryDetails details = signUpResult.getUserCodeDeliveryDetails();
                        Timber.tag(TAG).d("Confirm sign-up with: %s", details.getDestination());
                        errorSubject.onNext("Sorry, we confirm your phone number.");
                    } else {
                        Timber.tag(TAG).d("Sign-up done.");
                        resendSignIn(username, password);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Timber.tag(TAG).e("Confirm sign-up error, %s", e.getLocalizedMessage());
                errorSubject.onNext("Sorry, we could not confirm your phone number.");
            }
        });
    }

    /**
     * Mode 3 resend only logs the delivery medium and destination of the new code. Only a failure
     * reaches the screen.
     */
    private void resendSignUp(String username) {
        Timber.tag(TAG).d("resend sign up for username: %s", username);
        AWSMobileClient.getInstance().resendSignUp(username, new Callback<SignUpResult>() {
            @Override
            public void onResult(final SignUpResult signUpResult) {
                Timber.tag(TAG).i("A verification code has been sent via" +
                        signUpResult.getUserCodeDeliveryDetails().getDeliveryMedium() + " at " +
                        signUpResult.getUserCodeDeliveryDetails().getDestination());
            }

            @Override
            public void onError(final Exception e) {
                Timber.tag(TAG).e(e.getLocalizedMessage());
                errorSubject.onNext("Sorry, we could not resend a code.");
            }
        });
    }

    /**
     * Reached when the token says the phone is not yet verified. A successful backend response
     * emits success and so leads to done. The call's disposable is added to the view model's
     * disposables.
     */
    private void setMfaSettings() {
        Timber.tag(TAG).d("set mfa settings");
        addDisposable(client.updateMultiFactorAuthentication(new MultiFactorAuthenticationRequest(true))
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(setMfaErrorFunction)
                .subscribe(response -> successSubject.onNext(true)));
    }

    /**
     * Replaces the error with a Single that never emits, so the success handler in setMfaSettings
     * never runs after a failure. The only result the screen sees is the message from
     * handleSetMfaError. Because it comes after observeOn, the handler runs on the main thread.
     */
    private final ErrorHandlerFunction<SuccessResponse> setMfaErrorFunction = new ErrorHandlerFunction<SuccessResponse>() {
        @Override
        public SingleSource<SuccessResponse> apply(Throwable throwable) {
            handleSetMfaError(throwable);
            return Single.never();
        }
    };

    private void handleSetMfaError(Throwable throwable) {
        Timber.tag(TAG).e("set mfa error: %s", throwable.getLocalizedMessage());
        errorSubject.onNext("Sorry, we could not turn on multi-factor authentication.");
    }

}
