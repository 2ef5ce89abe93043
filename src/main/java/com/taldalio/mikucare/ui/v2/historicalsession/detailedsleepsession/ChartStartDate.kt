/*
 * Returns the chart data's startDate and ignores the Boolean first argument entirely.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import org.joda.time.DateTime

internal object ChartStartDate: (Boolean,AnalyticsViewModelV2.ChartData) -> DateTime {
    override fun invoke(ident: Boolean, it: AnalyticsViewModelV2.ChartData): DateTime = it.startDate
}
