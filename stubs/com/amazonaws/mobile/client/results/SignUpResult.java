// Stand-in for the AWS Android SDK's SignUpResult (com.amazonaws.mobile.client.results): whether
// the user is confirmed and, if not, where the confirmation code went.
package com.amazonaws.mobile.client.results;

/**
 * No user sub here; the SDK's SignUpResult also gives getUserSub().
 */
public class SignUpResult {
    private final boolean confirmationState;
    private final UserCodeDeliveryDetails userCodeDeliveryDetails;

    public SignUpResult(boolean confirmationState, UserCodeDeliveryDetails userCodeDeliveryDetails) {
        this.confirmationState = confirmationState;
        this.userCodeDeliveryDetails = userCodeDeliveryDetails;
    }

    public boolean getConfirmationState() {
        return confirmationState;
    }

    public UserCodeDeliveryDetails getUserCodeDeliveryDetails() {
        return userCodeDeliveryDetails;
    }
}
