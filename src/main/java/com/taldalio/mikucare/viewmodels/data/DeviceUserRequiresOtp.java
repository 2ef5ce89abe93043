/*
 * Pairs a device-user pair with a flag saying whether a one-time password is required.
 */
package com.taldalio.mikucare.viewmodels.data;

public class DeviceUserRequiresOtp {
    public final DeviceUser deviceUser;
    public final boolean isOtpRequired;

    public DeviceUserRequiresOtp(DeviceUser deviceUser, boolean isOtpRequired) {
        this.deviceUser = deviceUser;
        this.isOtpRequired = isOtpRequired;
    }
}
