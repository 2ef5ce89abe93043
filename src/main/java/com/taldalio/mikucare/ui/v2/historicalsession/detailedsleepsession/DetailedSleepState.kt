/*
 * Turns raw numeric rows of sleep statistics and summaries into typed sleep-state records,
 * silently dropping rows of the wrong length or whose first number matches no SleepState value.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.ui.v2.common.model.SleepState
import com.taldalio.mikucare.ui.v2.common.model.SleepStateData
import com.taldalio.mikucare.ui.v2.common.model.SleepSummaryData

data class DetailedSleepState(
    val stats: List<List<Double>>,
    val summary: List<List<Int>>
) {
    fun sleepStateDataList(): List<SleepStateData> {
        return stats.mapNotNull {
            if (it.size != 3) {
                return@mapNotNull null
            }

            // The first element is a Double code truncated by toInt, so 2.9 matches the state
            // whose value is 2.
            val sleepState = SleepState.values().firstOrNull { state -> state.value == it[0].toInt() }
                ?: return@mapNotNull null

            SleepStateData(
                state = sleepState,
                percent = it[1].toDouble(),
                value = it[2].toInt(),
            )
        }
    }

    fun sleepSummaryDataList(): List<SleepSummaryData> {
        return summary.mapNotNull {
            // Summary rows must be exactly [state code, value]; for example, [3, 45] keeps 45,
            // while [3] is dropped.
            if (it.size != 2) {
                return@mapNotNull null
            }

            val sleepState = SleepState.values().firstOrNull { state -> state.value == it[0] }
                ?: return@mapNotNull null

            SleepSummaryData(
                state = sleepState,
                value = it[1],
            )
        }
    }
}
