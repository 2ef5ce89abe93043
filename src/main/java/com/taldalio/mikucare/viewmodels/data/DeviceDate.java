/*
 * Ties a device id to a date and stores that date as text in yyyy-MM-dd form, with the year as
 * four digits and the month and day each zero-padded to two.
 */
package com.taldalio.mikucare.viewmodels.data;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DeviceDate {

    public final String deviceId;
    public final DateTime date;
    public final String formattedDate;

    public DeviceDate(String deviceId, DateTime date) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
        this.deviceId = deviceId;
        this.date = date;
        // date must be non-null; the text uses the date's own time zone, so the same instant can
        // format to different days in different zones.
        this.formattedDate = date.toString(dtf);
    }
}
