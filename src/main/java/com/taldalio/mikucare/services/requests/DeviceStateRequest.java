/*
 * Request body setting a device's video quality and, optionally, its crib region.
 */
package com.taldalio.mikucare.services.requests;

import com.taldalio.mikucare.models.CribCorners;

public class DeviceStateRequest {
	
	public CribCorners ROI;
	public int videoQuality;
	
	public DeviceStateRequest(CribCorners cribCorners, int videoQuality) {
		this.ROI = cribCorners;
		this.videoQuality = videoQuality;
	}

	/**
	 * Leaves ROI null, for updates that change only video quality.
	 */
	public DeviceStateRequest(int videoQuality) {
		this.videoQuality = videoQuality;
	}
}
