/*
 * Yields the session when the loaded value is LoadedValue.SUCCESS and null for any other loading
 * state, such as an error.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.libs.LoadedValue

internal object SessionFromFirstLoad:(LoadedValue<DetailedSleepSession, Error>)->DetailedSleepSession? {
	override fun invoke(it: LoadedValue<DetailedSleepSession, Error>): DetailedSleepSession? =
		(it as? LoadedValue.SUCCESS)?.value
}
