/*
 * Immutable result of a sign-in or sign-up step: phone number, credentials, token, a status code,
 * whether the user is new, and the purchase-source answers.
 */
package com.taldalio.mikucare.viewmodels.data;

public class CognitoResult {

    /**
     * Values for status: 0 means confirmed, and 1 to 3 name the confirmation still needed; the
     * constructor does not check that status is one of them.
     */
    public static final int CONFIRMED = 0;
    public static final int CONFIRM_PHONE_NUMBER = 1;
    public static final int CONFIRM_SIGN_IN = 2;
    public static final int CONFIRM_SIGN_UP = 3;

    public final String phoneNumber;
    public final String username;
    public final String password;
    public final String token;
    public final int status;
    public final boolean isNewUser;
    public final String buySource;
    public final String buySourceOther;

    public CognitoResult(String phoneNumber, String username, String password, String token, int status, boolean isNewUser, String buySource, String buySourceOther) {
        this.phoneNumber = phoneNumber;
        this.username = username;
        this.password = password;
        this.token = token;
        this.status = status;
        this.isNewUser = isNewUser;
        this.buySource = buySource;
        this.buySourceOther = buySourceOther;
    }
}
