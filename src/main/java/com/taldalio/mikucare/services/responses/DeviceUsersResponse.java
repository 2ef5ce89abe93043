/*
 * Lists the users sharing a device, defaulting to an immutable empty list.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.SharedUser;

import java.util.Collections;
import java.util.List;

public class DeviceUsersResponse {
	
	public List<SharedUser> users = Collections.emptyList();
}
