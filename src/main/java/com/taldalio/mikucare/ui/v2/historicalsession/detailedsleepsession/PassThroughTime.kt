/*
 * Returns the given time unchanged and ignores the flag; a null time throws because of the `!!`.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import org.joda.time.DateTime

internal object PassThroughTime: (Boolean,DateTime?) -> DateTime {
    override fun invoke(ident: Boolean, time: DateTime?): DateTime = time!!
}
