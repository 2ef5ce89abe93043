/*
 * Wraps a list of device activity entries, defaulting to an immutable empty list.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.DeviceActivity;

import java.util.Collections;
import java.util.List;

public class DeviceActivityResponse {
	public List<DeviceActivity> data = Collections.emptyList();
}
