/*
 * Pairs an optional TodaySummary with an optional list of SleepSession entries.
 */
package com.taldalio.mikucare.ui.v2.historicalsession

import com.taldalio.mikucare.ui.v2.common.model.SleepSession

data class HistoricalSessionList(
    val today_summary: TodaySummary?,
    val sleep_sessions: List<SleepSession>?)
