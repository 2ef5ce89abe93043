/*
 * Pairs summary data with device activity entries; both lists default to immutable empty lists, so
 * readers can iterate them without null checks when nothing replaces them.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.AnalyticsSummaryData;
import com.taldalio.mikucare.models.DeviceActivity;

import java.util.Collections;
import java.util.List;

public class AnalyticsSummaryResponse {

    public List<AnalyticsSummaryData> data = Collections.emptyList();
    public List<DeviceActivity>       activity = Collections.emptyList();
}
