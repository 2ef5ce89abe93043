/*
 * Mutable body describing the monitored subject; isPremature stays false until set.
 */
package com.taldalio.mikucare.services.requests;

public class DeviceSubjectRequest {
	
	public String name;
	public String gender;
	public boolean isPremature;
	public String dob;
}
