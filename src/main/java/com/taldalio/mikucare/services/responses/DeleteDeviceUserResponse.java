/*
 * Result of removing a shared user: a success flag plus the affected user, set together through
 * the constructor.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.SharedUser;

public class DeleteDeviceUserResponse {
	
	public boolean success;
	public SharedUser sharedUser;
	
	public DeleteDeviceUserResponse(boolean success, SharedUser sharedUser) {
		this.success = success;
		this.sharedUser = sharedUser;
	}
}
