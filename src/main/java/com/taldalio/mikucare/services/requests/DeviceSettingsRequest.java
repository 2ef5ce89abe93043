/*
 * Mutable settings body for a device's subject and daily schedule; strings start null and the
 * premature flag starts false.
 */
package com.taldalio.mikucare.services.requests;

public class DeviceSettingsRequest {
	
	public String subjectName;
	public String subjectGender;
	public boolean subjectIsPremature;
	public String subjectRelation;
	public String subjectDob;
	public String bedtime;
	public String waketime;
	public String timezone;
}
