/*
 * Treats the input as Celsius: it is returned as is when Celsius is chosen, otherwise converted to
 * Fahrenheit.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.libs.Conversions

private object TemperatureUnitConverter : Function2<Float, Boolean, Float> {
    override fun invoke(temp: Float, useCelsius: Boolean): Float {
        // Exactly 0.0 is returned unchanged in either unit.
        if (temp == 0.0f) return temp
        if (useCelsius) return temp
        return Conversions.celsiusToFahrenheit(temp).toFloat()
    }
}
