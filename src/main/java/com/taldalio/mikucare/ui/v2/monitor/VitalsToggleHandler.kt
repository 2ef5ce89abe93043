/*
 * Logs a vitals button event with an On parameter holding the new tracking flag, then passes that
 * flag to the repository.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.MikuApplication

import java.util.HashMap

class VitalsToggleHandler(
    private val application: MikuApplication,
    private val viewModel: MonitorViewModelV2
) : (Boolean) -> Unit {
    override fun invoke(tracking: Boolean) {
        val params: MutableMap<String, String> = HashMap()
        // The flag is stored as the text true or false.
        params["On"] = tracking.toString()
        application.analytics().logEvent("Monitor_Button_Vitals", params)
        viewModel.repository.setTrackingVitals(tracking)
    }
}
