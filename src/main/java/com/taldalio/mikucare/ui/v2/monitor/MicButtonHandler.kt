/*
 * Logs a mic button event and asks the repository to talk when not muted.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.MikuApplication

class MicButtonHandler(
    private val application: MikuApplication,
    private val viewModel: MonitorViewModelV2
) : (Boolean?) -> Unit {
    override fun invoke(muted: Boolean?) {
        application.analytics().logEvent("Monitor_Button_Mic")
        // A null argument throws.
        viewModel.repository.setTalking(!muted!!)
    }
}
