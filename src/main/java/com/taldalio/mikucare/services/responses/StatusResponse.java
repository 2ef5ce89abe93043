/*
 * Base response holding only a status string; WifiNetworkResponse extends it.
 */
package com.taldalio.mikucare.services.responses;

public class StatusResponse {
	
	public String status;
}
