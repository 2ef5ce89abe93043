// Stand-in for the AWS Android SDK's SignInResult (com.amazonaws.mobile.client.results): the state
// a sign-in reached.
package com.amazonaws.mobile.client.results;

/**
 * Only the state here; the SDK's SignInResult also gives the code's delivery details and
 * parameters.
 */
public class SignInResult {
    private final SignInState signInState;

    public SignInResult(SignInState signInState) {
        this.signInState = signInState;
    }

    public SignInState getSignInState() {
        return signInState;
    }
}
