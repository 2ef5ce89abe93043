/*
 * Request body pairing a device token with an invite code, both stored as given.
 */
package com.taldalio.mikucare.services.requests;

public class DeviceRequest {
	
	public String token;
	public String inviteCode;
	
	public DeviceRequest(String token, String inviteCode) {
		this.token = token;
		this.inviteCode = inviteCode;
	}
}
