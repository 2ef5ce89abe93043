/*
 * Puts a list of summary days and a list of analytics days into one SummaryAndAnalytics value;
 * both lists pass through as given, with no check of dates or lengths.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.viewmodels.data.AnalyticsDay
import com.taldalio.mikucare.viewmodels.data.SummaryDay

internal object SummaryAndAnalyticsCombiner: (List<SummaryDay>,List<AnalyticsDay>) -> AnalyticsViewModelV2.SummaryAndAnalytics {
    override fun invoke(summaries: List<SummaryDay>, analytics: List<AnalyticsDay>) =
        AnalyticsViewModelV2.SummaryAndAnalytics(summaries, analytics)
}
