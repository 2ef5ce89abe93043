/*
 * Mutable profile body for first name, last name and phone; all fields start null.
 */
package com.taldalio.mikucare.services.requests;

public class ProfileRequest {

	public String firstName;
	public String lastName;
	public String phone;
}
