// Stand-in for the AWS Android SDK's Tokens (com.amazonaws.mobile.client.results): the signed-in
// user's tokens; the app reads only the id token.
package com.amazonaws.mobile.client.results;

public class Tokens {
    private final Token idToken;

    public Tokens(String idToken) {
        this.idToken = new Token(idToken);
    }

    public Token getIdToken() {
        return idToken;
    }
}
