package com.taldalio.mikucare.ui.v2.common.model

/**
 * percent stays private so callers read only percentUIValue, which is never exactly zero.
 */
data class SleepStateData(
    val state: SleepState,
    private val percent: Double,
    val value: Int
) {
    // A zero share still gets a tiny value so the UI can draw it
    val percentUIValue: Double = if (percent == 0.0) 0.0001 else percent
}
