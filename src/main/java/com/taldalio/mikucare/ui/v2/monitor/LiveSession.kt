/*
 * Wraps one live session record, whose fields arrive as strings and numbers, and turns them into a
 * sleep type and Joda DateTime values for display. The end time is the parsed start plus duration
 * seconds, and every text method reparses start_time on each call, so a malformed timestamp throws
 * when it is displayed.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.ui.v2.common.model.SleepType
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class LiveSession(
    val header: String,
    val start_time: String,
    private val sleep_type: String,
    val sleep_onset: Int,
    val duration: Int,
    private val current_time: String,
    val sleep_state: LiveState
) {
    /**
     * A sleep_type string that matches no SleepType value falls back to DAY instead of failing.
     */
    fun sleepType(): SleepType {
        return SleepType.values().firstOrNull { it.value == sleep_type } ?: SleepType.DAY
    }

    fun startTime(): DateTime {
        return DateTime.parse(start_time)
    }

    /**
     * duration counts seconds, so a 5400 duration from a 10:00 start ends at 11:30.
     */
    fun endTime(): DateTime {
        return startTime().plusSeconds(duration)
    }

    /**
     * The same calendar day gives "Mar 05", the same month gives "Mar 05 - 06", and a range across
     * months gives "Mar 31 - Apr 01".
     */
    fun dateDuration(): String {
        val singleDate = DateTimeFormat.forPattern("MMM dd")
        val rangeDate = DateTimeFormat.forPattern("dd")
        val startTime = startTime()
        val endTime = endTime()

        if (singleDate.print(startTime) == singleDate.print(endTime)) {
            return singleDate.print(startTime)
        }

        if (startTime.monthOfYear() == endTime.monthOfYear()) {
            return "${singleDate.print(startTime)} - ${rangeDate.print(endTime)}"
        } else {
            return "${singleDate.print(startTime)} - ${singleDate.print(endTime)}"
        }
    }

    fun timeDuration(): String {
        val singleTime = DateTimeFormat.forPattern("h:mm a")
        val startTime = startTime()
        val endTime = endTime()

        return "${singleTime.print(startTime)} - ${singleTime.print(endTime)}"
    }

    fun startTimeText(): String {
        return DateTimeFormat.forPattern("h:mm a").print(startTime())
    }

    fun endTimeText(): String {
        return DateTimeFormat.forPattern("h:mm a").print(endTime())
    }
}
