/*
 * Ignores the nullable first flag and returns the second one negated.
 */
package com.taldalio.mikucare.ui.v2.monitor

internal object NegateSecondFlag : (Boolean?, Boolean) -> Boolean {
    override fun invoke(first: Boolean?, second: Boolean): Boolean {
        return !second
    }
}
