/*
 * Maps each numeric sleep-state code to its label string and color; codes run from 0 to 6 in
 * declaration order, and NULL, code 0, uses the empty string resource.
 */
package com.taldalio.mikucare.ui.v2.common.model

import com.taldalio.mikucare.R

enum class SleepState(val value: Int, val textRes: Int, val colorRes: Int) {
    NULL(0, R.string.empty, R.color.Charcoal),
    AWAKE(1, R.string.sleep_session_status_awake, R.color.Apple),
    SLEEP(2, R.string.sleep_session_status_sleep, R.color.Ginger),
    LIGHT(3, R.string.sleep_session_status_light, R.color.Saphire),
    DEEP(4, R.string.sleep_session_status_deep, R.color.Denim),
    NO_MOVEMENT(5, R.string.sleep_session_status_no_movement, R.color.Sunset_1),
    AWAY(6, R.string.sleep_session_status_away, R.color.Sunset_2)
}
