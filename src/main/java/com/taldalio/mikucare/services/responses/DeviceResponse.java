/*
 * Wraps the details of a single device, null until set.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.DeviceDetails;

public class DeviceResponse {
	
	public DeviceDetails device;
}
