/*
 * Orders two Analytics records by time, returning compareTo's sign, for use as a comparison
 * function.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.models.Analytics

internal object AnalyticsTimeOrder: (Analytics, Analytics) -> Int {
    override operator fun invoke(o1:Analytics, o2: Analytics) = o1.time.compareTo(o2.time)
}
