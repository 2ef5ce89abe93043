/*
 * Turns the text of three reset-password inputs into a completeness flag and, on each reset
 * request, into either one error message or the accepted values. Every input feeds a combineLatest
 * stream of PasswordReset snapshots. checkFields runs on each snapshot to drive formCompleted, and
 * reset() pairs the click with the newest snapshot before validate runs. No snapshot exists until
 * code, newPassword and repeatNewPassword have each been called at least once, so until then
 * formCompleted stays silent and reset clicks are dropped.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class ResetPasswordViewModel extends MikuViewModel {

    private final PublishSubject<String> codeChanged = PublishSubject.create();
    private final PublishSubject<String> newPasswordChanged = PublishSubject.create();
    private final PublishSubject<String> repeatNewPasswordChanged = PublishSubject.create();

    private final PublishSubject<Boolean> formCompleted = PublishSubject.create();
    private final PublishSubject<Boolean> resetClicked = PublishSubject.create();

    private final PublishSubject<PasswordReset> resetPasswordSuccess = PublishSubject.create();
    private final PublishSubject<String> resetPasswordError = PublishSubject.create();

    public ResetPasswordViewModel(MikuApplication application) {
        super(application);

        // Each emission builds a fresh PasswordReset, and its constructor trims all three strings.
        Observable<PasswordReset> changes = Observable.combineLatest(codeChanged, newPasswordChanged, repeatNewPasswordChanged, (code, newPassword, repeatNewPassword) -> new PasswordReset(code, newPassword, repeatNewPassword));
        addDisposable(changes.subscribe(this::checkFields));
        // withLatestFrom takes only the newest snapshot and emits nothing for clicks that arrive
        // before the first snapshot exists.
        addDisposable(resetClicked.withLatestFrom(changes, (a, b) -> b).subscribe(this::validate));
    }

    public Observable<Boolean> formCompleted() {
        return formCompleted;
    }

    // actions

    public void code(CharSequence value) {
        codeChanged.onNext(value.toString());
    }

    public void newPassword(CharSequence value) {
        newPasswordChanged.onNext(value.toString());
    }

    public void repeatNewPassword(CharSequence value) {
        repeatNewPasswordChanged.onNext(value.toString());
    }

    public void reset() {
        resetClicked.onNext(true);
    }

    // data

    public Observable<PasswordReset> resetPasswordSuccess() {
        return resetPasswordSuccess;
    }

    public Observable<String> resetPasswordError() {
        return resetPasswordError;
    }

    // private methods

    private void checkFields(PasswordReset vals) {
        String code = vals.code.trim();
        String newPassword = vals.newPassword.trim();
        String repeatNewPassword = vals.repeatNewPassword.trim();

        // Whitespace-only input counts as empty, so a code of "   " keeps the form incomplete.
        boolean completed = code.length() > 0 && newPassword.length() > 0 && repeatNewPassword.length() > 0;
        formCompleted.onNext(completed);
    }

    /**
     * Rules are checked in a fixed order, and only the first failing one is reported; success
     * emits the whole snapshot. For example, "abc123" passes the length rule but reports the
     * uppercase message. "Abc123" with a repeat of "Abc124" passes every character rule and
     * reports that the passwords must match.
     */
    private void validate(PasswordReset vals) {
        String newPassword = vals.newPassword.trim();
        String repeatNewPassword = vals.repeatNewPassword.trim();

        // Any character counts toward the six, and length is measured after trimming, so " Ab1 "
        // has length 3 and fails here.
        if (newPassword.length() < 6) {
            resetPasswordError.onNext("Password must be at least 6 digits long.");
        }
        else {
            boolean hasUpper = false;
            boolean hasLower = false;
            boolean hasNum = false;

            for (int i = 0; i < newPassword.length(); i++) {
                char ch = newPassword.charAt(i);
                if (Character.isUpperCase(ch)) {
                    hasUpper = true;
                }
                if (Character.isLowerCase(ch)) {
                    hasLower = true;
                }
                if (Character.isDigit(ch)) {
                    hasNum = true;
                }
            }

            if (!hasUpper) {
                resetPasswordError.onNext("Password must contain at least one uppercase letter.");
            }
            else if (!hasLower) {
                resetPasswordError.onNext("Password must contain at least one lowercase letter.");
            }
            else if (!hasNum) {
                resetPasswordError.onNext("Password must contain at least one number.");
            }
            else if (!newPassword.equals(repeatNewPassword)) {
                resetPasswordError.onNext("Passwords must match.");
            }
            else {
                resetPasswordSuccess.onNext(vals);
            }
        }
    }

    // classes

    public class PasswordReset {
        /**
         * Fields hold trimmed values; repeatNewPassword is package-private, unlike the other two.
         */
        public final String code;
        public final String newPassword;
        final String repeatNewPassword;

        PasswordReset(String code, String newPassword, String repeatNewPassword) {
            this.code = code.trim();
            this.newPassword = newPassword.trim();
            this.repeatNewPassword = repeatNewPassword.trim();
        }
    }
}
