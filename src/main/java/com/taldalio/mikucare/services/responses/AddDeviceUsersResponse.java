/*
 * List of per-user add results, defaulting to an immutable empty list.
 */
package com.taldalio.mikucare.services.responses;

import java.util.Collections;
import java.util.List;

public class AddDeviceUsersResponse {
	
	public List<AddDeviceUserResponse> users = Collections.emptyList();
}
