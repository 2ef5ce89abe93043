/*
 * Wraps a single user object, null until set.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.User;

public class UserResponse {
	
	public User user;
}
