/*
 * Pushes each summary list it receives into the fetchedAllSummaries BehaviorSubject; current
 * subscribers get the list, and later subscribers receive the latest one.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.viewmodels.data.SummaryDay
import io.reactivex.subjects.BehaviorSubject

internal class SummaryEmitter(private val fetchedAllSummaries: BehaviorSubject<List<SummaryDay>>):
	(List<SummaryDay>) -> Unit {
	override fun invoke(it: List<SummaryDay>) {
		fetchedAllSummaries.onNext(it)
	}
}
