/*
 * Returns the FilteredAnalytics half of a pair like the one FilteredWithFlag builds and drops the
 * Boolean flag.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession.AnalyticsViewModelV2.FilteredAnalytics
import kotlin.Pair

internal object FirstOfPair: (Pair<FilteredAnalytics,Boolean>) -> FilteredAnalytics {
    override fun invoke(p1: Pair<FilteredAnalytics, Boolean>): FilteredAnalytics = p1.first
}
