/*
 * Pairs the RSSI with whether FPS reaches 12; a null FPS counts as 0, so "15" gives true and null
 * gives false.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.OptionalString
import com.taldalio.mikucare.viewmodels.MonitorViewModel

private object SignalStrengthFromFps : Function2<Int?, OptionalString, MonitorViewModel.SignalStrength> {
    override fun invoke(rssi: Int?, fps: OptionalString): MonitorViewModel.SignalStrength {
        val fpsNum = fps.value?.toInt() ?: 0
        return MonitorViewModel.SignalStrength(rssi!!, fpsNum >= 12)
    }
}
