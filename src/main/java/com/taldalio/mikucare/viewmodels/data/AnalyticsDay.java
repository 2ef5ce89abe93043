/*
 * Holds one day's timestamp with its analytics records; the list reference is stored as passed,
 * not copied.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.models.Analytics;

import java.util.List;

import org.joda.time.DateTime;

public class AnalyticsDay {

    public final DateTime day;
    public final List<Analytics> analytics;

    public AnalyticsDay(DateTime day, List<Analytics> analytics) {
        this.day = day;
        this.analytics = analytics;
    }
}
