/*
 * Request body for sharing a device, carrying the email string, a one-time code, the relation to
 * the subject and the access level to grant.
 */
package com.taldalio.mikucare.services.requests;

public class DeviceUserRequest {
	
	public String emails;
	public String otp;
	public String subjectRelation;
	public String accessLevel;
	
	public DeviceUserRequest(String emails, String otp, String subjectRelation, String accessLevel) {
		this.emails = emails;
		this.otp = otp;
		this.subjectRelation = subjectRelation;
		this.accessLevel = accessLevel;
	}
}
