/*
 * Turns an array of untyped values into a List of AnalyticsDay, usable as a plain function value.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.viewmodels.data.AnalyticsDay

internal object AnalyticsDaysToList: (Array<Any?>) -> List<AnalyticsDay> {
    override fun invoke(it: Array<Any?>): List<AnalyticsDay> {
        return it.toList() as List<AnalyticsDay>
    }
}
