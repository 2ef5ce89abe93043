/*
 * Holds a duration and raw stat rows, and converts each three-element row to SleepStateData; rows
 * of other lengths and rows with unmatched codes are dropped.
 */
package com.taldalio.mikucare.ui.v2.historicalsession

import com.taldalio.mikucare.ui.v2.common.model.SleepState
import com.taldalio.mikucare.ui.v2.common.model.SleepStateData

data class TodaySummary(
  val duration: Int,
  private val stats: List<List<Double>>
) {
  fun sleepStateDataList(): List<SleepStateData> = stats.mapNotNull {
    if (it.size == 3) {
      // toInt truncates the code before matching, so 2.7 matches state value 2.
      SleepState.values().find { state -> state.value == it[0].toInt() }?.let { sleepState ->
        SleepStateData(
          sleepState,
          it[1],
          it[2].toInt()
        )
      }
    }
    else {
      null
    }
  }
}
