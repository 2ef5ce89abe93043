/*
 * Minimal command body holding only an immutable request id and request code.
 */
package com.taldalio.mikucare.services.requests;

public class MikuApiSensitivityRequest {

	public final String requestID;
	public final String requestcode;

	public MikuApiSensitivityRequest(String requestID, String requestcode) {
		this.requestID = requestID;
		this.requestcode = requestcode;
	}

}
