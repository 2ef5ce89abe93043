/*
 * Reduces each temperature packet to its humidity reading as a Float, discarding the packet's
 * other fields.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.TemperaturePacket

object MonitorViewModelV2Lambda11 : Function1<TemperaturePacket, Float> {
    override fun invoke(it: TemperaturePacket): Float {
        return it.humidity
    }
}
