/*
 * Wraps a single device activity entry, null until set.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.DeviceActivity;

public class DeviceActivityDetailResponse {
	public DeviceActivity data;
}
