/*
 * Runs the two-step password reset through AWSMobileClient. Typing updates formCompleted(). Submit
 * sends the latest typed email, and when the service reports that a code was sent,
 * getForgotPasswordCode() emits where it went. verifyPassword() then confirms the new password
 * with that code, and on success the new password is saved in the repository. Every result or
 * error from the service callbacks is published on the UI thread.
 */
package com.taldalio.mikucare.viewmodels;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.CognitoHelper;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class ForgotPasswordViewModel extends MikuViewModel {

    private static final String TAG = "ForgotPasswordViewModel";

    /**
     * Holds only the email stored in the repository, used to prefill the field. Typed text goes to
     * emailChanged instead and is not reflected here.
     */
    private final BehaviorSubject<String> email = BehaviorSubject.create();
    private final PublishSubject<String> emailChanged = PublishSubject.create();
    private final PublishSubject<Boolean> submitClicked = PublishSubject.create();
    private final PublishSubject<Boolean> formCompleted = PublishSubject.create();
    private final PublishSubject<String> getForgotPasswordCode = PublishSubject.create();
    private final PublishSubject<PasswordVerification> passwordVerification = PublishSubject.create();
    private final PublishSubject<Boolean> forgotPasswordSuccess = PublishSubject.create();
    private final PublishSubject<String> forgotPasswordError = PublishSubject.create();

    public void email(CharSequence text) {
        emailChanged.onNext(text.toString());
    }

    public void submit() { submitClicked.onNext(true); }

    public void verifyPassword(String password, String code) {
        passwordVerification.onNext(new PasswordVerification(password, code));
    }

    public Observable<String> email() {
        return email;
    }

    public Observable<Boolean> formCompleted() {
        return formCompleted;
    }

    public Observable<String> getForgotPasswordCode() {
        return getForgotPasswordCode;
    }

    public Observable<Boolean> forgotPasswordSuccess() {
        return forgotPasswordSuccess;
    }

    public Observable<String> forgotPasswordError() { return forgotPasswordError; }

    public ForgotPasswordViewModel(MikuApplication application) {
        super(application);

        addDisposable(emailChanged.subscribe(this::checkFields));
        // Uses the latest typed text, so a submit before any typing is dropped, even when the
        // field was prefilled from the repository.
        addDisposable(submitClicked.withLatestFrom(emailChanged, (ignore, email) -> email).subscribe(this::forgotPassword));

        if(repository.getEmail() != null)
            email.onNext(repository.getEmail());

        addDisposable(passwordVerification.subscribe(this::confirmForgotPassword));

        // Pairs each success with the latest verification, so the saved password is the one just
        // confirmed.
        addDisposable(
                forgotPasswordSuccess
                        .withLatestFrom(passwordVerification, (ignore, verification) -> verification)
                        .subscribe(verification -> repository.setPassword(verification.newPassword))
        );
    }

    private void checkFields(String email) {
        // Whitespace-only input counts as empty: "  " gives false, while " a@b " gives true.
        final boolean valid = email.trim().length() > 0;
        formCompleted.onNext(valid);
    }

    private void forgotPassword(String email) {
        // The email is trimmed before sending, so spaces around the typed address never reach the
        // service.
        AWSMobileClient.getInstance().forgotPassword(email.trim(), new Callback<ForgotPasswordResult>() {
            @Override
            public void onResult(final ForgotPasswordResult forgotPasswordResult) {

                // Callback; this is not necessarily on the main thread,
                // so we need to run it on the UI thread.
                ThreadUtils.runOnUiThread(() -> {
                    Timber.tag(TAG).d("forgot password state: %s", forgotPasswordResult.getState());
                    // Only the CONFIRMATION_CODE state counts as progress; any other state reports
                    // a generic error.
                    switch (forgotPasswordResult.getState()) {
                        case CONFIRMATION_CODE:
                            Timber.tag(TAG).d("Confirmation code is sent to reset password");
                            String codeSentTo = forgotPasswordResult.getParameters().getDestination();
                            getForgotPasswordCode.onNext(codeSentTo);
                            break;
                        default:
                            Timber.tag(TAG).e("un-supported forgot password state");
                            forgotPasswordError.onNext("Unable to reset password.");
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                Timber.tag(TAG).e("forgot password error: %s", e.getLocalizedMessage());
                // The message is formatted on the callback thread, and only the emission is posted
                // to the UI thread.
                String errorMsg = CognitoHelper.formatException(e);
                ThreadUtils.runOnUiThread(() -> forgotPasswordError.onNext(errorMsg));
            }
        });
    }

    private void confirmForgotPassword(final PasswordVerification verification) {
        // Both values were already trimmed by PasswordVerification, so trimming them again changes
        // nothing.
        AWSMobileClient.getInstance().confirmForgotPassword(verification.newPassword.trim(), verification.code.trim(), new Callback<ForgotPasswordResult>() {
            @Override
            public void onResult(ForgotPasswordResult result) {
                ThreadUtils.runOnUiThread(() -> {
                    Timber.tag(TAG).d("forgot password state: %s", result.getState());

                    // Only DONE is treated as success. Any other state is reported as an error,
                    // and then no password is saved.
                    switch (result.getState()) {
                        case DONE:
                            Timber.tag(TAG).d("Password changed successfully");
                            forgotPasswordSuccess.onNext(true);
                            break;
                        default:
                            Timber.tag(TAG).e("un-supported forgot password state");
                            forgotPasswordError.onNext("Unable to reset your password.");
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Timber.tag(TAG).e("forgot password error: %s", e.getLocalizedMessage());
                String errorMsg = CognitoHelper.formatException(e);
                ThreadUtils.runOnUiThread(() -> forgotPasswordError.onNext(errorMsg));
            }
        });
    }

    /**
     * Trims both values on construction, so a null input throws a NullPointerException here,
     * before any service call.
     */
    private class PasswordVerification {
        final String newPassword;
        final String code;

        PasswordVerification(String newPassword, String code) {
            this.newPassword = newPassword.trim();
            this.code = code.trim();
        }
    }
}
