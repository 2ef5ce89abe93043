/*
 * Boolean predicate that ignores its argument and returns true for every input.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

internal object AlwaysTrue: (Boolean)->Boolean {
    override fun invoke(it: Boolean): Boolean = true
}
