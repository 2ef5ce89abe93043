/*
 * Maps an AnalyticsResponse to an AnalyticsDay by pairing its data with dateText parsed through
 * the view model's fmt; dateText is reparsed on every call.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.services.responses.AnalyticsResponse
import com.taldalio.mikucare.viewmodels.data.AnalyticsDay
import org.joda.time.DateTime

internal class ResponseToAnalyticsDay(
    private val dateText: String,
    private val viewModel: AnalyticsViewModelV2
): (AnalyticsResponse) -> AnalyticsDay {
    override fun invoke(it: AnalyticsResponse): AnalyticsDay {
        return AnalyticsDay(DateTime.parse(dateText,viewModel.fmt), it.data)
    }
}
