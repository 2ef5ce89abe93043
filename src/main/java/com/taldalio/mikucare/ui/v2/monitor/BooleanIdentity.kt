/*
 * Returns its Boolean argument unchanged wherever a Boolean mapping is expected.
 */
package com.taldalio.mikucare.ui.v2.monitor

internal object BooleanIdentity : (Boolean) -> Boolean {
    override fun invoke(value: Boolean): Boolean {
        return value
    }
}
