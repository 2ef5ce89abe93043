/*
 * Returns the session's date strings; the result type allows null, but this override returns
 * dateRange() directly, so it never returns null.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

internal object SessionDateRange: (DetailedSleepSession) -> List<String>? {
    override fun invoke(session: DetailedSleepSession): List<String> = session.dateRange()
}
