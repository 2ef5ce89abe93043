/*
 * Bundles filtered analytics with a Boolean flag into one Pair so that both move on together;
 * FirstOfPair and NotSecond read such a pair back.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession.AnalyticsViewModelV2.FilteredAnalytics
import kotlin.Pair

internal object FilteredWithFlag:
    (FilteredAnalytics, Boolean) -> Pair<FilteredAnalytics, Boolean> {
    override fun invoke(first: FilteredAnalytics,
            second: Boolean): Pair<FilteredAnalytics, Boolean> = Pair(first, second)
}
