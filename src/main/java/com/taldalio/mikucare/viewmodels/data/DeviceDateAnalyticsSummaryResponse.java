/*
 * Pairs an analytics summary response with the device and date it was requested for, so each
 * result can be matched to its request.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.services.responses.AnalyticsSummaryResponse;

public class DeviceDateAnalyticsSummaryResponse {

    public final DeviceDate deviceDate;
    public final AnalyticsSummaryResponse response;

    public DeviceDateAnalyticsSummaryResponse(DeviceDate deviceDate, AnalyticsSummaryResponse response) {
        this.deviceDate = deviceDate;
        this.response = response;
    }
}
