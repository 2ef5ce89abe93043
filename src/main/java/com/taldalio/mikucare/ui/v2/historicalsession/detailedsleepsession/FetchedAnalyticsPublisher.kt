/*
 * Forwards each AnalyticsDay list it is called with to a BehaviorSubject, whose subscribers then
 * receive it as the latest value.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.viewmodels.data.AnalyticsDay
import io.reactivex.subjects.BehaviorSubject

internal class FetchedAnalyticsPublisher(
    private val fetchedAllAnalytics: BehaviorSubject<List<AnalyticsDay>>
): (List<AnalyticsDay>) -> Unit {
    override fun invoke(it: List<AnalyticsDay>) {
        fetchedAllAnalytics.onNext(it)
    }
}
