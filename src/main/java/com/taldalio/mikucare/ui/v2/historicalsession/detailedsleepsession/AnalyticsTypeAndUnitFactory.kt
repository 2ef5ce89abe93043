/*
 * Builds one AnalyticsTypeAndTemperatureUnit from an analytics type code and a Fahrenheit flag,
 * kept in that order.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

internal object AnalyticsTypeAndUnitFactory: (Int,Boolean)-> AnalyticsViewModelV2.AnalyticsTypeAndTemperatureUnit {
    override fun invoke(analyticsType: Int, isFahrenheit: Boolean) =
        AnalyticsViewModelV2.AnalyticsTypeAndTemperatureUnit(analyticsType, isFahrenheit)
}
