/*
 * Predicate over a pair of FilteredAnalytics and a flag: it is true when the flag is false and
 * ignores the analytics half.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession.AnalyticsViewModelV2.FilteredAnalytics
import kotlin.Pair

internal object NotSecond: (Pair<FilteredAnalytics,Boolean>) -> Boolean {
    override fun invoke(p1: Pair<FilteredAnalytics, Boolean>): Boolean = !p1.second
}
