/*
 * Logs a Monitor_Mode analytics event whose type parameter is the given device access string, for
 * example "full".
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.MikuApplication

internal class LogMonitorModeEvent(private val application: MikuApplication) : (String) -> Unit {
    override fun invoke(deviceAccess: String) {
        application.analytics().logEvent("Monitor_Mode", HashMap<String, String>()
            .also {
                it["type"] = deviceAccess
            })
    }
}
