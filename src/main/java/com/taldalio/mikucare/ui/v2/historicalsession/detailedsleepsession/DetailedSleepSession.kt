/*
 * Holds one sleep session's fields as received and derives display values from them: start and end
 * times, the calendar days it spans, date and clock ranges, a SleepSession, and formatted
 * efficiency and onset. Every derived value re-parses start_time, so that text must be a form
 * DateTime.parse accepts.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.libs.utils.Extensions
import com.taldalio.mikucare.ui.v2.common.model.SleepSession
import com.taldalio.mikucare.ui.v2.common.model.SleepType
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class DetailedSleepSession(
    val session_id: Int,
    private val sleep_type: String,
    val sleep_state: DetailedSleepState,
    val sleep_quality: Double,
    val start_time: String,
    val sleep_onset: Int,
    val wake_time: String,
    val duration: Int,
    val avg_bpm: Float,
    val avg_lux: Int,
    val avg_temp: Float,
    val avg_humid: Float,
){
    /**
     * A sleep_type string that matches no SleepType value falls back to SleepType.DAY.
     */
    fun sleepType() = SleepType.values().firstOrNull { it.value == sleep_type } ?: SleepType.DAY

    fun startTime(): DateTime{
        return DateTime.parse(start_time)
    }

    fun endTime(): DateTime {
        // duration counts seconds, so a 22:00 start plus 28800 seconds ends at 06:00 the next day.
        return startTime().plusSeconds(duration)
    }

    fun dateRange(): List<String>{
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd")
        val list = mutableListOf<String>()
        var i = 0
        val start = startTime()
        val end = endTime()
        do {
            val day = start.plusDays(i)
            list += formatter.print(day)
            // The loop stops once this day's text equals the end's, so a 22:00 to 06:00 session
            // yields two dates and a same-day session yields one.
            if(formatter.print(end) == formatter.print(day)) break
            i++
        }while (true)
        return list
    }

    fun dateDuration(): String {
        val format = DateTimeFormat.forPattern("MMM dd")
        val monthFormat = DateTimeFormat.forPattern("dd")
        val startTime = startTime()
        val endTime = endTime()
        return when{
            // A session within one day gives one label, one within a single month gives "MMM dd -
            // dd", and any other gives two full labels.
            format.print(startTime) == format.print(endTime) -> format.print(startTime)
            startTime.monthOfYear() == endTime.monthOfYear() -> "${format.print(startTime)} - ${monthFormat.print(endTime)}"
            else -> "${format.print(startTime)} - ${format.print(endTime)}"
        }
    }

    fun timeDuration(): String{
        val format = DateTimeFormat.forPattern("h:mm a")
        val startTime = startTime()
        val endTime = endTime()
        return "${format.print(startTime)} - ${format.print(endTime)}"
    }

    fun sleepSession(): SleepSession{
        return SleepSession(session_id,sleep_type,duration,start_time)
    }

    fun efficiency(): String{
        // sleep_quality is divided by 100 before toPercent(0), which treats it as a 0 to 100
        // value.
        return with(Extensions) { (sleep_quality / 100).toPercent(0) }
    }

    fun onset(): String{
        return with(Extensions) { sleep_onset.secondDuration() }
    }

}
