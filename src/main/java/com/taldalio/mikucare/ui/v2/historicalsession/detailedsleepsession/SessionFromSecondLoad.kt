/*
 * Returns the session from a LoadedValue.SUCCESS value, and returns null for every other
 * LoadedValue state.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.libs.LoadedValue

internal object SessionFromSecondLoad: (LoadedValue<DetailedSleepSession, Error>) -> DetailedSleepSession? {
    override fun invoke(value: LoadedValue<DetailedSleepSession, Error>) =
        (value as? LoadedValue.SUCCESS)?.value
}
