/*
 * Immutable holder of start, current and end DateTime values plus an integer span; the constructor
 * stores them as passed, without checking order or null.
 */
package com.taldalio.mikucare.viewmodels.data;

import org.joda.time.DateTime;

public class TimeRange {
    public final DateTime startTime;
    public final DateTime currentTime;
    public final DateTime endTime;
    public final int span;

    public TimeRange(DateTime startTime, DateTime currentTime, DateTime endTime, int span) {
        this.startTime = startTime;
        this.currentTime = currentTime;
        this.endTime = endTime;
        this.span = span;
    }
}
