/*
 * Extracts a respiration packet's sensor state, passing a null through unchanged.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.RespirationPacket

private object SensorStateOf : (RespirationPacket) -> Int? {
    override fun invoke(data: RespirationPacket): Int? = data.sensorState
}
