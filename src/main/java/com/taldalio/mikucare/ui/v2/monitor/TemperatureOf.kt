/*
 * Reads the temperature from a non-null packet; the result is null when the packet has none.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.TemperaturePacket

private object TemperatureOf : Function1<TemperaturePacket, Float?> {
    override fun invoke(packet: TemperaturePacket): Float? {
        return packet.temperature
    }
}
