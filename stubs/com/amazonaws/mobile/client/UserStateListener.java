// Stand-in for the AWS Android SDK's UserStateListener (com.amazonaws.mobile.client): told when
// the AWSMobileClient user state changes.
package com.amazonaws.mobile.client;

public interface UserStateListener {
    void onUserStateChanged(UserStateDetails details);
}
