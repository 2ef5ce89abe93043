/*
 * Per-user outcome of an add: success flag, email, and error code and message fields.
 */
package com.taldalio.mikucare.services.responses;

public class AddDeviceUserResponse {
	public boolean success;
	public String email;
	public String errorCode;
	public String error;
}
