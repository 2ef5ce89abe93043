/*
 * Function object that delegates to DetailedSleepSession.dateRange and yields the session's date
 * strings.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

internal object DateRangeOfSession: (DetailedSleepSession) -> List<String> by(DetailedSleepSession::dateRange)
