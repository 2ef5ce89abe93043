/*
 * Returns its Boolean argument unchanged, so only true values satisfy it.
 */
package com.taldalio.mikucare.ui.v2.monitor

object MonitorViewModelV2Lambda121 : Function1<Boolean, Boolean> {
    override fun invoke(t: Boolean): Boolean {
        return t
    }
}
