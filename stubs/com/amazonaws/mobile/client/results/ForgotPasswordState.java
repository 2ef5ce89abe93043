// Stand-in for the AWS Android SDK's ForgotPasswordState (com.amazonaws.mobile.client.results).
package com.amazonaws.mobile.client.results;

public enum ForgotPasswordState {
    CONFIRMATION_CODE,
    DONE
}
