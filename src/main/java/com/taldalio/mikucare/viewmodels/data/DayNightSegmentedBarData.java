/*
 * Holds eight chart data sets: away, sleep, movement and time for the day period, then the same
 * four for the night. All constructor parameters share one type, so the compiler cannot catch a
 * swapped argument, and callers must pass them in exactly this day-then-night,
 * away-sleep-movement-time order.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.github.mikephil.charting.data.BarData;

public class DayNightSegmentedBarData {

        public final BarData dayAway;
        public final BarData daySleep;
        public final BarData dayMovement;
        public final BarData dayTime;
        public final BarData nightAway;
        public final BarData nightSleep;
        public final BarData nightMovement;
        public final BarData nightTime;

        public DayNightSegmentedBarData(BarData dayAway, BarData daySleep,  BarData dayMovement, BarData dayTime, BarData nightAway, BarData nightSleep, BarData nightMovement, BarData nightTime) {
            this.dayAway = dayAway;
            this.daySleep = daySleep;
            this.dayMovement = dayMovement;
            this.dayTime = dayTime;
            this.nightAway = nightAway;
            this.nightSleep = nightSleep;
            this.nightMovement = nightMovement;
            this.nightTime = nightTime;
        }
}
