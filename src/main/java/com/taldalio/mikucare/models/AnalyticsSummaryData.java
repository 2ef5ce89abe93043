/*
 * Plain holder for one device's daily sleep summary, split into day figures, night figures and
 * overall averages. Boxed types let any value be null.
 */
package com.taldalio.mikucare.models;

import org.joda.time.DateTime;

public class AnalyticsSummaryData {
    public String deviceId;
    public DateTime date;

    public Double daySleepQuality;
    public String daySleepDuration;
    public Integer dayNumNaps;
    public String dayAvgDuration;
    public String dayAvgOnset;

    public Double nightSleepQuality;
    public String nightSleepDuration;
    public String nightBedtime;
    public String nightWaketime;
    public String nightAvgOnset;

    public Double totalAvgTemp;
    public Double totalAvgHumid;
    public Double totalAvgBpm;

    public DateTime createdAt;
}
