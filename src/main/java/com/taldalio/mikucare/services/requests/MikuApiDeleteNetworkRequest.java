/*
 * Command body whose request id and code are fixed at construction; id defaults to 0 and action
 * stays null until set.
 */
package com.taldalio.mikucare.services.requests;

public class MikuApiDeleteNetworkRequest {

	public int id;
	public final String requestID;
	public final String requestcode;
	public String action;

	public MikuApiDeleteNetworkRequest(String requestID, String requestcode) {
		this.requestID = requestID;
		this.requestcode = requestcode;
	}

}
