/*
 * Extracts the session from a LoadedValue: a SUCCESS yields its value, and any other state yields
 * null.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.libs.LoadedValue

internal object SleepSessionFromLoaded: (LoadedValue<DetailedSleepSession,out Error>) -> DetailedSleepSession? {
    override fun invoke(it: LoadedValue<DetailedSleepSession, out Error>): DetailedSleepSession? {
        return (it as? LoadedValue.SUCCESS<*,*>)?.value as DetailedSleepSession?
    }
}
