/*
 * Pairs a historical session list with a lock flag for display.
 */
package com.taldalio.mikucare.ui.v2.historicalsession

data class HistoricalSessionDataModel(
    val historicalSessionList: HistoricalSessionList,
    val isLock: Boolean
)
