/*
 * Lists device details, defaulting to an immutable empty list when none are set.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.DeviceDetails;

import java.util.Collections;
import java.util.List;

public class DevicesResponse {
	
	public List<DeviceDetails> devices = Collections.emptyList();
}
