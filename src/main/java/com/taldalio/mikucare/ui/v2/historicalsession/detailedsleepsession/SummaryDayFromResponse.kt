/*
 * Turns one summary response into a SummaryDay that takes its data and activity from the response
 * and its date from the fixed dateString, parsed with the view model's fmt.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.services.responses.AnalyticsSummaryResponse
import com.taldalio.mikucare.viewmodels.data.SummaryDay
import org.joda.time.DateTime

internal class SummaryDayFromResponse(
    private val dateString: String,
    private val viewModel: AnalyticsViewModelV2
) : (AnalyticsSummaryResponse) -> SummaryDay {
    /**
     * dateString is parsed on every call, so a string that fmt cannot read throws here, not when
     * the object is built.
     */
    override fun invoke(response: AnalyticsSummaryResponse) =
        SummaryDay(
            DateTime.parse(dateString, viewModel.fmt),
            response.data,
            response.activity
        )
}
