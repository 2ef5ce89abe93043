/*
 * Returns the negation of the second flag; the first flag is ignored.
 */
package com.taldalio.mikucare.ui.v2.monitor

internal object NegatePrimitiveSecond : (Boolean, Boolean) -> Boolean {
    override fun invoke(first: Boolean, second: Boolean): Boolean {
        return !second
    }
}
