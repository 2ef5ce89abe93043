/*
 * Request body for removing a device, carrying a confirmation code and an authorization code, both
 * stored as given.
 */
package com.taldalio.mikucare.services.requests;

public class DeleteDeviceRequest {
	
	public String confirmationCode;
	public String authorizationCode;
	
	public DeleteDeviceRequest(String confirmationCode, String authorizationCode) {
		this.confirmationCode = confirmationCode;
		this.authorizationCode = authorizationCode;
	}
}
