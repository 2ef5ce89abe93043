/*
 * Callback that calls toggleAlarms on the view model, and does nothing when the view model is
 * null.
 */
package com.taldalio.mikucare.ui.v2.monitor

class AlarmsAction(private val viewModel: MonitorViewModelV2?) : () -> Unit {
    override fun invoke() {
        viewModel?.toggleAlarms()
    }
}
