/*
 * Device reply carrying a request id and a status string.
 */
package com.taldalio.mikucare.services.responses;

public class MikuApiResponse {
	
	public String requestID;
	public String status;
}
