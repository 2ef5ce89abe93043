/*
 * Pairs a device-scoped friend request with the web socket listener's has-friend response, so the
 * reply stays matched to its request.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.services.MikuApiWebSocketListener;

public class HasFriendRequestResponse {

    public final DevicePipeFriendRequest request;
    public final MikuApiWebSocketListener.HasFriendResponse response;

    public HasFriendRequestResponse(DevicePipeFriendRequest request, MikuApiWebSocketListener.HasFriendResponse response) {
        this.request = request;
        this.response = response;
    }
}
