package com.taldalio.mikucare.ui.v2.monitor

/**
 * Returns its Boolean argument unchanged, so only true values satisfy it.
 */
object MonitorViewModelV2Lambda104 : Function1<Boolean, Boolean> {
    override fun invoke(askForDetailedInfo: Boolean): Boolean {
        return askForDetailedInfo
    }
}
