/*
 * Boolean predicate that ignores its argument and returns false for every input.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

internal object AlwaysFalse: (Boolean) -> Boolean {
    override fun invoke(it: Boolean): Boolean = false
}
