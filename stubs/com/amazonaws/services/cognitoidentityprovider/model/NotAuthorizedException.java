// Stand-in for the AWS Android SDK's NotAuthorizedException (com.amazonaws.services.cognitoidentityprovider.model),
// raised by the stand-in AWSMobileClient.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * Extends RuntimeException directly; the SDK's class is an AmazonServiceException, with an error
 * code and HTTP status.
 */
public class NotAuthorizedException extends RuntimeException {
    public NotAuthorizedException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
