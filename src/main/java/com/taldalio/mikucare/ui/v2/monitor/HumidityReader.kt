/*
 * Reads the humidity value out of a temperature packet unchanged.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.TemperaturePacket

val HumidityReader: (TemperaturePacket) -> Float = { data ->
    data.humidity
}
