/*
 * Groups one day's DateTime with its analytics summary entries and device activities; the lists
 * are kept by reference, so later changes to them show through here.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.models.AnalyticsSummaryData;
import com.taldalio.mikucare.models.DeviceActivity;

import java.util.List;

import org.joda.time.DateTime;

public class SummaryDay {
    public final DateTime day;
    public final List<AnalyticsSummaryData> summaryData;
    public final List<DeviceActivity> activities;

    public SummaryDay(DateTime day, List<AnalyticsSummaryData> summaryData, List<DeviceActivity> activities) {
        this.day = day;
        this.summaryData = summaryData;
        this.activities = activities;
    }
}
