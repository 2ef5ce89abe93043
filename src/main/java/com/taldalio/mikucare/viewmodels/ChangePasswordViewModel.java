/*
 * Runs a reactive change-password form: the screen pushes each field's text and save taps into
 * subjects, and the view model publishes completeness, errors, success and a submitting flag back.
 * The three field streams are merged into one PasswordChange snapshot. That snapshot drives the
 * completeness check on every keystroke, and it is read only at a save tap to run validation. Only
 * a snapshot that passes validation reaches the AWSMobileClient call. A successful call also
 * stores the new password through the repository.
 */
package com.taldalio.mikucare.viewmodels;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.libs.CognitoHelper;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class ChangePasswordViewModel extends MikuViewModel {

    /**
     * Input subjects fed by the public setters; they emit only while the screen forwards text, and
     * nothing is replayed to late subscribers.
     */
    private final PublishSubject<String> currentPasswordChanged = PublishSubject.create();
    private final PublishSubject<String> newPasswordChanged = PublishSubject.create();
    private final PublishSubject<String> repeatNewPasswordChanged = PublishSubject.create();
    private final PublishSubject<Boolean> saveClicked = PublishSubject.create();
    private final PublishSubject<Boolean> formCompleted = PublishSubject.create();
    /**
     * Carries only snapshots that passed every rule in validate, so changePassword never sees an
     * unchecked form.
     */
    private final PublishSubject<PasswordChange> validated = PublishSubject.create();
    private final PublishSubject<Boolean> changePasswordSuccess = PublishSubject.create();
    private final PublishSubject<String> changePasswordError = PublishSubject.create();
    private final PublishSubject<Boolean> isSubmitting = PublishSubject.create();

    public void currentPassword(CharSequence c) {
        currentPasswordChanged.onNext(c.toString());
    }

    public void newPassword(CharSequence c) {
        newPasswordChanged.onNext(c.toString());
    }

    public void repeatNewPassword(CharSequence c) {
        repeatNewPasswordChanged.onNext(c.toString());
    }

    public void save() {
        saveClicked.onNext(true);
    }

    public Observable<Boolean> formCompleted() {
        return formCompleted;
    }

    public Observable<Boolean> changePasswordSuccess() {
        return changePasswordSuccess;
    }

    public Observable<String> changePasswordError() {
        return changePasswordError;
    }

    public Observable<Boolean> isSubmitting() { return isSubmitting; }

    /**
     * Every stream is wired here, so the setters have no effect until construction finishes.
     */
    public ChangePasswordViewModel(MikuApplication application) {
        super(application);
        // combineLatest emits nothing until each of the three fields has emitted at least once,
        // then re-emits on any later change with the other two fields' latest values.
        Observable<PasswordChange> passwordChange =
                Observable.combineLatest(
                        currentPasswordChanged,
                        newPasswordChanged,
                        repeatNewPasswordChanged,
                        (currentPassword, newPassword, repeatNewPassword) ->
                                new PasswordChange(currentPassword, newPassword, repeatNewPassword));

        addDisposable(passwordChange.subscribe(this::checkFields));
        // A tap reads the latest snapshot instead of reacting to edits, so typing never triggers
        // validation. A tap before all three fields have emitted is dropped, because no snapshot
        // exists yet.
        addDisposable(saveClicked.withLatestFrom(passwordChange,
                (b, p) -> p)
                .subscribe(this::validate));
        addDisposable(validated.subscribe(this::changePassword));

        // Every tap sets the flag true and every error sets it false. A success emits nothing
        // here, so after a successful change the flag stays true.
        saveClicked.subscribe(isSubmitting);
        changePasswordError.map(s -> false).subscribe(isSubmitting);
    }

    /**
     * Any field left empty or holding only spaces makes the form incomplete. For example, "abc", "
     * " and "x" gives false.
     */
    private void checkFields(PasswordChange passwordChange) {
        String currentPassword = passwordChange.currentPassword.trim();
        String newPassword = passwordChange.newPassword.trim();
        String repeatNewPassword = passwordChange.repeatNewPassword.trim();
        boolean completed = currentPassword.length() > 0 &&
                newPassword.length() > 0 &&
                repeatNewPassword.length() > 0;
        formCompleted.onNext(completed);
    }

    /**
     * Rules are checked in a fixed order, and only the first failure is reported. Examples:
     * "Abc12" fails on length (5 < 6). "abcdef1" fails the uppercase rule. "Abcdef1" with the
     * repeat "Abcdef2" fails the match. "Abcdef1" typed twice passes on to validated.
     */
    private void validate(PasswordChange passwordChange) {
        String newPassword = passwordChange.newPassword.trim();
        String repeatNewPassword = passwordChange.repeatNewPassword.trim();
        if (newPassword.length() < 6) {
            changePasswordError.onNext("Password must be at least 6 digits long.");
        } else {
            int uppercaseCount = 0;
            int lowercaseCount = 0;
            int numberCount = 0;
            // One pass counts all three character classes. A character such as '!' adds to none of
            // them, but it still counts toward the length.
            for (int i = 0; i < newPassword.length(); i++) {
                char c = newPassword.charAt(i);
                if (Character.isUpperCase(c)) {
                    uppercaseCount++;
                }
                if (Character.isLowerCase(c)) {
                    lowercaseCount++;
                }
                if (Character.isDigit(c)) {
                    numberCount++;
                }
            }
            if (uppercaseCount == 0) {
                changePasswordError.onNext("Password must contain at least one uppercase letter.");
            } else if (lowercaseCount == 0) {
                changePasswordError.onNext("Password must contain at least one lowercase letter.");
            } else if (numberCount == 0) {
                changePasswordError.onNext("Password must contain at least one number.");
            } else if (!newPassword.equals(repeatNewPassword)) {
                changePasswordError.onNext("Passwords must match.");
            } else {
                validated.onNext(passwordChange);
            }
        }
    }

    /**
     * The current password comes from the snapshot and is checked by the server, not locally. Both
     * outcomes arrive on the SDK callback rather than on an Rx scheduler.
     */
    private void changePassword(PasswordChange passwordChange) {
        AWSMobileClient.getInstance().changePassword(passwordChange.currentPassword,
                passwordChange.newPassword,
                new Callback<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        // save password
                        repository.setPassword(passwordChange.newPassword);
                        changePasswordSuccess.onNext(true);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Server errors share the changePasswordError stream with local validation
                        // errors, so the screen shows both the same way and both clear
                        // isSubmitting.
                        String errorMessage = CognitoHelper.formatException(e);
                        changePasswordError.onNext(errorMessage);
                    }
                });
    }

    /**
     * Immutable snapshot of the three fields. Trimming here means validation and the server call
     * never see leading or trailing spaces.
     */
    private class PasswordChange {

        final String currentPassword;
        final String newPassword;
        final String repeatNewPassword;

        PasswordChange(String currentPassword, String newPassword, String repeatNewPassword) {
            this.currentPassword = currentPassword.trim();
            this.newPassword = newPassword.trim();
            this.repeatNewPassword = repeatNewPassword.trim();
        }

    }

}
