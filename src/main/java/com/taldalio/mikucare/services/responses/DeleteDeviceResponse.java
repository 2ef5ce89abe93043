/*
 * Carries the confirmation code returned for a device removal.
 */
package com.taldalio.mikucare.services.responses;

public class DeleteDeviceResponse {
	
	public String confirmationCode;
}
