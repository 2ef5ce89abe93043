/*
 * Mutable body with only an empty constructor; every field starts null and callers fill what a
 * command needs.
 */
package com.taldalio.mikucare.services.requests;

public class PipeFriendRequest {

	public String requestID;
	public String command;
	public String otp;
	public String certificate;
	public String fingerprint;
	public String previous;

	public PipeFriendRequest() {
	}

}
