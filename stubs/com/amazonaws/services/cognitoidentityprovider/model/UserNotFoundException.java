// Stand-in for the AWS Android SDK's UserNotFoundException (com.amazonaws.services.cognitoidentityprovider.model),
// raised by the stand-in AWSMobileClient.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * Extends RuntimeException directly; the SDK's class is an AmazonServiceException, with an error
 * code and HTTP status.
 */
public class UserNotFoundException extends RuntimeException {
    public UserNotFoundException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
