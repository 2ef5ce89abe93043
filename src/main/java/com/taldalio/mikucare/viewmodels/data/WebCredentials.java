/*
 * Keeps what a web page of the app is opened with: three values fixed at construction and two
 * public fields that a deep link may fill in later.
 */
package com.taldalio.mikucare.viewmodels.data;

/**
 * What a web page of the app is opened with: user, device and Cognito token, plus the page and
 * item id a deep link asks for, which are set after construction and may stay null.
 */
public class WebCredentials {

    public final String userId;
    public final String deviceId;
    public final String token;

    public String page;
    public String id;

    /**
     * Stores the three arguments exactly as given, without checks.
     */
    public WebCredentials(String userId, String deviceId, String token) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.token = token;
    }
}
