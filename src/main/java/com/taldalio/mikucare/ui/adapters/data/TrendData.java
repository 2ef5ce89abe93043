/*
 * Mutable holder for one device's trend entry on a given date. The constructor sets only the id,
 * date and nightly flag, so the visibility, summary and chart fields keep their defaults until a
 * caller assigns them.
 */
package com.taldalio.mikucare.ui.adapters.data;

import com.github.mikephil.charting.data.BarData;
import com.taldalio.mikucare.models.AnalyticsSummaryData;

import org.joda.time.DateTime;

public class TrendData {
  public boolean isVisible;
  public String deviceId;
  public boolean isNightly;
  public DateTime date;
  public AnalyticsSummaryData summaryData;
  public BarData statesBarData;
  public BarData eventsBarData;

  public TrendData(String deviceId, DateTime date, boolean isNightly) {
    this.deviceId = deviceId;
    this.date = date;
    this.isNightly = isNightly;
  }
}
