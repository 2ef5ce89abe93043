/*
 * Attaches the target device id to a pipe friend request; AddFriendRequestResponse and
 * HasFriendRequestResponse pair this object with a reply.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.services.requests.PipeFriendRequest;

public class DevicePipeFriendRequest {

    public final String deviceId;
    public final PipeFriendRequest pipeFriendRequest;

    public DevicePipeFriendRequest(String deviceId, PipeFriendRequest pipeFriendRequest) {
        this.deviceId = deviceId;
        this.pipeFriendRequest = pipeFriendRequest;
    }
}
