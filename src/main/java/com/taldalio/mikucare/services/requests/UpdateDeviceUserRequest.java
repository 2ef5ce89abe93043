/*
 * Request body changing a shared user's relation to the subject and access level, stored as given.
 */
package com.taldalio.mikucare.services.requests;

public class UpdateDeviceUserRequest {
	
	public String subjectRelation;
	public String accessLevel;
	
	public UpdateDeviceUserRequest(String subjectRelation, String accessLevel) {
		this.subjectRelation = subjectRelation;
		this.accessLevel = accessLevel;
	}
}
