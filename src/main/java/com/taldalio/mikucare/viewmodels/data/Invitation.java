/*
 * Immutable holder of an invitation id, its otp value and a device id.
 */
package com.taldalio.mikucare.viewmodels.data;

public class Invitation {
    public final String id;
    public final String otp;
    public final String deviceId;

    public Invitation(String id, String otp, String deviceId) {
        this.id = id;
        this.otp = otp;
        this.deviceId = deviceId;
    }
}
