// Stand-in for the AWS Android SDK's Token (com.amazonaws.mobile.client.results): a JWT string
// whose payload claims can be read.
package com.amazonaws.mobile.client.results;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Token {
    private final String tokenString;

    public Token(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }

    /** The claim as a string ("true" for a boolean true), or null when the token lacks it. */
    public String getClaim(String key) {
        String payload = new String(Base64.getUrlDecoder().decode(tokenString.split("\\.")[1]), StandardCharsets.UTF_8);
        JsonElement claim = JsonParser.parseString(payload).getAsJsonObject().get(key);
        return claim == null || claim.isJsonNull() ? null : claim.getAsString();
    }
}
