// Stand-in for the AWS Android SDK's SignInState (com.amazonaws.mobile.client.results): what a
// sign-in needs next.
package com.amazonaws.mobile.client.results;

/**
 * Only three states here; the SDK's enum also has challenge states such as CUSTOM_CHALLENGE.
 */
public enum SignInState {
    SMS_MFA,
    NEW_PASSWORD_REQUIRED,
    DONE
}
