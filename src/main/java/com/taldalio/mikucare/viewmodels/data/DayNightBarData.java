/*
 * Pairs the day and night chart data sets for a single bar chart view.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.github.mikephil.charting.data.BarData;

public class DayNightBarData {

    public final BarData day;
    public final BarData night;

    public DayNightBarData(BarData day, BarData night) {
        this.day = day;
        this.night = night;
    }

}
