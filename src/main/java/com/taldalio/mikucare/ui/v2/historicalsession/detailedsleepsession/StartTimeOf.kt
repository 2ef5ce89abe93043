/*
 * Function object that delegates to DetailedSleepSession.startTime and reads a session's start
 * time.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import org.joda.time.DateTime

internal object StartTimeOf : (DetailedSleepSession) -> DateTime by(DetailedSleepSession::startTime)
