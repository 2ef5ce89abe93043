/*
 * Treats its argument as an off flag. It always logs Monitor_Button_Standby with On set to the
 * inverse, then sets standby mode to that inverse if a peer connection client exists.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.MikuApplication

internal class StandbyModeSetter(private val application: MikuApplication) : (Boolean) -> Unit {
    override fun invoke(isOff: Boolean) {
        application.analytics().logEvent("Monitor_Button_Standby", HashMap<String, String>()
            .also {
                it["On"] = (!isOff).toString()
            })
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().setStandbyMode(!isOff)
        }
    }
}
