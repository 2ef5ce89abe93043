/*
 * Reads a packet temperature, converting it to Fahrenheit unless useCelsius is true.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.libs.Conversions
import com.taldalio.mikucare.pipe.data.TemperaturePacket

val TemperatureReader: (TemperaturePacket, Boolean) -> Float = { temp, useCelsius ->
    when (temp.temperature == 0.0f) {
        // Exactly 0.0 is returned unconverted in either unit.
        true -> temp.temperature
        false -> when (useCelsius) {
            true -> temp.temperature
            false -> Conversions.celsiusToFahrenheit(temp.temperature).toFloat()
        }
    }
}
