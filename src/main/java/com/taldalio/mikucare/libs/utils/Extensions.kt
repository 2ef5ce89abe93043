/*
 * Formatting helpers that turn a second count into an hours-and-minutes label and a fraction into
 * a percentage string.
 */
package com.taldalio.mikucare.libs.utils

import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder

object Extensions {

    fun Int.secondDuration(): String {
        return Duration.standardSeconds(toLong())
            .run {
                // Seconds left over are not printed, so 3725 becomes "1h 2m"; blank output falls
                // back to "0m".
                PeriodFormatterBuilder()
                    .appendHours().appendSuffix("h ")
                    .appendMinutes().appendSuffix("m")
                    .toFormatter()
                    .print(toPeriod())
                    .ifBlank { null }
                    ?: "0m"
            }
    }

    fun Double.toPercent(decimal: Int = 1): String {
        return String.format("%.${decimal}f%%", this * 100)
    }
}
