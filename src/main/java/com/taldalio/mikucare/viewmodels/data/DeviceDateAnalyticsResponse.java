/*
 * Pairs an analytics response with the device and date it was requested for, so each result can be
 * matched to its request.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.services.responses.AnalyticsResponse;

public class DeviceDateAnalyticsResponse {

    public final DeviceDate deviceDate;
    public final AnalyticsResponse response;

    public DeviceDateAnalyticsResponse(DeviceDate deviceDate, AnalyticsResponse response) {
        this.deviceDate = deviceDate;
        this.response = response;
    }
}
