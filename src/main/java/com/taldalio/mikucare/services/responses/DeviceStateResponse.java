/*
 * Wraps a device's shadow state object, null until set.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.DeviceThingShadow;

public class DeviceStateResponse {
	
	public DeviceThingShadow device;
}
