/*
 * Holds a device id together with the authorization and confirmation codes for a reset; all three
 * are set once in the constructor.
 */
package com.taldalio.mikucare.viewmodels.data;

public class DeviceReset {

    public final String deviceId;
    public final String resetAuthorizationCode;
    public final String resetConfirmationCode;

    public DeviceReset(String deviceId, String resetAuthorizationCode, String resetConfirmationCode) {
        this.deviceId = deviceId;
        this.resetAuthorizationCode = resetAuthorizationCode;
        this.resetConfirmationCode = resetConfirmationCode;
    }
}
