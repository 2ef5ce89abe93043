/*
 * Turns an array of results into a SummaryDay list through an unchecked cast; a wrong element only
 * fails when it is read.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.viewmodels.data.SummaryDay

internal object SummaryListFromArray: (Array<Any?>) -> List<SummaryDay> {
	override fun invoke(it: Array<Any?>): List<SummaryDay> =
		it.toList() as List<SummaryDay>
}
