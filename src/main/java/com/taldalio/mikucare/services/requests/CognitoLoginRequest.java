/*
 * Login request body pairing an identity token with an optional buy source.
 */
package com.taldalio.mikucare.services.requests;

public class CognitoLoginRequest {
	
	public String cognitoToken;
	public String buySource;
	
	public CognitoLoginRequest(String cognitoToken, String buySource) {
		this.cognitoToken = cognitoToken;
		// Null and empty buy sources both become null, so an empty string is never stored.
		if (buySource != null && buySource.length() > 0) {
			this.buySource = buySource;
		}else{
			this.buySource = null;
		}
	}
}
