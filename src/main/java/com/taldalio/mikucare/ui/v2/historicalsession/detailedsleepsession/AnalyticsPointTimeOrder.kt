/*
 * A comparison function that orders two AnalyticsPoint values by their time field, returning the
 * sign that compareTo gives.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

internal object AnalyticsPointTimeOrder: (AnalyticsViewModelV2.AnalyticsPoint, AnalyticsViewModelV2.AnalyticsPoint) -> Int {
    override operator fun invoke(a1: AnalyticsViewModelV2.AnalyticsPoint, a2: AnalyticsViewModelV2.AnalyticsPoint)= a1.time.compareTo(a2.time)
}
