/*
 * Defines the two sleep session types, tying the lowercase string found in raw session data to
 * label, color, icon and background resources.
 */
package com.taldalio.mikucare.ui.v2.common.model

import com.taldalio.mikucare.R

enum class SleepType(
        val value: String,
        val textRes: Int,
        val colorRes: Int,
        val iconRes: Int,
        val bgRes: Int
) {
    /**
     * SleepSession.sleepType falls back to this entry when no value matches.
     */
    DAY(
            value = "day",
            textRes = R.string.sleep_session_type_day,
            colorRes = R.color.Ginger,
            iconRes = R.drawable.ic_day_sleep,
            bgRes = R.drawable.bg_day_sleep
    ),
    NIGHT(
            value = "night",
            textRes = R.string.sleep_session_type_night,
            colorRes = R.color.Cobalt,
            iconRes = R.drawable.ic_night_sleep,
            bgRes = R.drawable.bg_night_sleep
    ),
}
