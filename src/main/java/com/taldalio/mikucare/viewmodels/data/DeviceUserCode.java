/*
 * Pairs a device-user pair with a code string.
 */
package com.taldalio.mikucare.viewmodels.data;

public class DeviceUserCode {
    public final DeviceUser deviceUser;
    public final String code;

    public DeviceUserCode(DeviceUser deviceUser, String code) {
        this.deviceUser = deviceUser;
        this.code = code;
    }
}
