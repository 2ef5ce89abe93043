/*
 * Decodes a live sleep state whose values arrive as loose numeric lists into typed sleep state
 * records. Each decoder checks the list length and looks the first number up among the SleepState
 * values, so an entry with the wrong size or an unknown state is dropped instead of throwing.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.ui.v2.common.model.SleepState
import com.taldalio.mikucare.ui.v2.common.model.SleepStateData
import com.taldalio.mikucare.ui.v2.common.model.SleepSummaryData
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class LiveState(
    val current: List<Int>,
    val current_start_time: String,
    val stats: List<List<Double>>,
    val summary: List<List<Int>>
) {
    /**
     * current must hold exactly two numbers, the state value and a second Int passed through as
     * is; any other size, or an unknown state, yields null.
     */
    fun currentSleepSummaryData(): SleepSummaryData? {
        return if (current.size == 2) {
            SleepState.values().firstOrNull { it.value == current[0] }?.let {
                SleepSummaryData(it, current[1])
            }
        } else {
            null
        }
    }

    fun currentStartTime(): DateTime {
        return DateTime.parse(current_start_time)
    }

    fun currentStartTimeText(): String {
        return DateTimeFormat.forPattern("h:mm a").print(currentStartTime())
    }

    fun sleepStateDataList(): List<SleepStateData> {
        return stats.mapNotNull { stat ->
            if (stat.size == 3) {
                SleepState.values()
                    .firstOrNull { it.value == stat[0].toInt() }
                    ?.let {
                        // The Doubles are converted back: stat[0] and stat[2] are truncated with
                        // toInt(), so [2.0, 12.5, 3.9] becomes state value 2, 12.5 and 3.
                        SleepStateData(it, stat[1], stat[2].toInt())
                    }
            } else {
                null
            }
        }
    }

    fun sleepSummaryDataList(): List<SleepSummaryData> {
        return summary.mapNotNull { ss ->
            if (ss.size == 2) {
                SleepState.values()
                    .firstOrNull { it.value == ss[0] }
                    ?.let {
                        SleepSummaryData(it, ss[1])
                    }
            } else {
                null
            }
        }
    }
}
