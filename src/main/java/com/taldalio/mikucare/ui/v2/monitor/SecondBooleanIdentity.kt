/*
 * Returns the second flag unchanged, discarding the nullable first argument.
 */
package com.taldalio.mikucare.ui.v2.monitor

internal object SecondBooleanIdentity : (Boolean?, Boolean) -> Boolean {
    override fun invoke(first: Boolean?, second: Boolean): Boolean {
        return second
    }
}
