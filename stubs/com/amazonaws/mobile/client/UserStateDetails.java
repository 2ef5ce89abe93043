// Stand-in for the AWS Android SDK's UserStateDetails (com.amazonaws.mobile.client): carries the
// user state given to initialize callbacks and state listeners.
package com.amazonaws.mobile.client;

/**
 * Only the state here; the SDK's UserStateDetails also carries a details map.
 */
public class UserStateDetails {
    private final UserState userState;

    public UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    public UserState getUserState() {
        return userState;
    }
}
