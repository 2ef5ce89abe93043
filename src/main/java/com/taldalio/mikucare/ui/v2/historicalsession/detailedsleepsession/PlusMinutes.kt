/*
 * Adds l minutes to startDate; l goes through toInt first, so values outside Int range wrap before
 * they are added.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import org.joda.time.DateTime

internal object PlusMinutes: (Long,DateTime) -> DateTime {
    override fun invoke(l: Long, startDate: DateTime): DateTime = startDate.plusMinutes(l.toInt())
}
