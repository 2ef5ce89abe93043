/*
 * Returns its Boolean argument unchanged, so as a predicate it accepts exactly the true values.
 */
package com.taldalio.mikucare.ui.v2.monitor

object MonitorViewModelV2Lambda100 : Function1<Boolean, Boolean> {
    override fun invoke(hasNotGoodConnection: Boolean): Boolean {
        return hasNotGoodConnection
    }
}
