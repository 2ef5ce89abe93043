/*
 * Pairs a device-scoped friend request with the access-code prompt response from the web socket
 * listener, so both travel as one value.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.services.MikuApiWebSocketListener;

public class AddFriendRequestResponse {

    public final DevicePipeFriendRequest request;
    public final MikuApiWebSocketListener.PromptAccessCodeResponse response;

    public AddFriendRequestResponse(DevicePipeFriendRequest request, MikuApiWebSocketListener.PromptAccessCodeResponse response) {
        this.request = request;
        this.response = response;
    }
}
