/*
 * Login result: the user, a token string, and whether the user is new.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.User;

public class LoginResponse {
	
	public User user;
	public String token;
	public boolean isNewUser;
}
