/*
 * A string predicate that accepts every input, ignoring its argument.
 */
package com.taldalio.mikucare.ui.v2.monitor

internal object AlwaysTrue : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return true
    }
}
