/*
 * Pairs a sleep state with an integer value, with no percentage.
 */
package com.taldalio.mikucare.ui.v2.common.model

data class SleepSummaryData(
    val state: SleepState,
    val value: Int
)
