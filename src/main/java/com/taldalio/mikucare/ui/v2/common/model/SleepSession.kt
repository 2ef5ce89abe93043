/*
 * Models one sleep session from raw fields, parsing start_time on each call and deriving the end
 * as start plus duration seconds; the two formatting methods build display strings from those
 * times.
 */
package com.taldalio.mikucare.ui.v2.common.model

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class SleepSession(
    val session_id: Int,
    private val sleep_type: String,
    val duration: Int,
    private val start_time: String
) {
    /**
     * An unmatched sleep_type string falls back to DAY instead of failing.
     */
    fun sleepType() = SleepType.values().firstOrNull { it.value == sleep_type } ?: SleepType.DAY

    fun startTime() = DateTime.parse(start_time)

    fun endTime() = startTime().plusSeconds(duration)

    fun dateDuration(): String {
        val dateFormatter = DateTimeFormat.forPattern("MMM dd")
        val dayFormatter = DateTimeFormat.forPattern("dd")
        val start = startTime()
        val end = endTime()
        // The same date prints once, "Mar 05"; the same month prints "Mar 05 - 06"; otherwise both
        // dates print, "Mar 31 - Apr 01".
        return if (dateFormatter.print(start) == dateFormatter.print(end)) {
            dateFormatter.print(start)
        } else if (start.monthOfYear() == end.monthOfYear()) {
            "${dateFormatter.print(start)} - ${dayFormatter.print(end)}"
        } else {
            "${dateFormatter.print(start)} - ${dateFormatter.print(end)}"
        }
    }

    fun timeDuration(): String {
        val timeFormatter = DateTimeFormat.forPattern("h:mm a")
        val start = startTime()
        val end = endTime()
        return "${timeFormatter.print(start)} - ${timeFormatter.print(end)}"
    }
}
