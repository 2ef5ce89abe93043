/*
 * Pairs a device-user pair with an invitation, both fixed at construction.
 */
package com.taldalio.mikucare.viewmodels.data;

public class DeviceUserInvitation {

    public final DeviceUser deviceUser;
    public final Invitation invitation;

    public DeviceUserInvitation(DeviceUser deviceUser, Invitation invitation) {
        this.deviceUser = deviceUser;
        this.invitation = invitation;
    }
}
