/*
 * Turns an exception from a Cognito call into a short message for the user, falling back to a
 * fixed apology.
 */
package com.taldalio.mikucare.libs;

/**
 * Helpers for results of Cognito calls.
 */
public final class CognitoHelper {

    private static final String DEFAULT_MESSAGE = "Sorry, something went wrong.";

    private CognitoHelper() {
    }

    /**
     * A message fit to show the user. A service exception's message ends with a technical part
     * such as " (Service: ...; Status Code: 400; Error Code: ...; Request ID: ...)", which is cut
     * off here. An exception without a message gives a fixed apology.
     */
    public static String formatException(Exception exception) {
        String message = exception != null ? exception.getLocalizedMessage() : null;
        if (message == null) {
            return DEFAULT_MESSAGE;
        }
        // Example: "User does not exist. (Service: ...; Status Code: 400; ...)" becomes "User does
        // not exist.".
        int details = message.indexOf(" (Service:");
        if (details >= 0) {
            message = message.substring(0, details);
        }
        message = message.trim();
        // A message that was only the technical part, or only spaces, also gives the apology.
        return message.isEmpty() ? DEFAULT_MESSAGE : message;
    }
}
