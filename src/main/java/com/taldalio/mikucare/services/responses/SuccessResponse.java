/*
 * Base response holding one success flag; HasFriendResponse extends it.
 */
package com.taldalio.mikucare.services.responses;

public class SuccessResponse {
	
	public boolean success;
}
