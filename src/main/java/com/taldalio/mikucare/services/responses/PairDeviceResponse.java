/*
 * Pairing result: success, whether the user was already paired, reset codes, device id, ownership
 * and an error code.
 */
package com.taldalio.mikucare.services.responses;

public class PairDeviceResponse {
	
	public boolean success;
	public boolean userAlreadyPaired;
	public String resetConfirmationCode;
	public String resetAuthorizationCode;
	public String deviceId;
	public boolean isOwner;
	public String errorCode;
}
