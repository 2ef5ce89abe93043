/*
 * Adds a device access string to the inherited success flag.
 */
package com.taldalio.mikucare.services.responses;

public class HasFriendResponse extends SuccessResponse {
	
	public String deviceAccess;
}
