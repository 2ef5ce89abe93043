/*
 * True only when a respiration packet's sensorState equals 0; a null sensorState gives false.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.RespirationPacket

private object IsSensorStateZero : (RespirationPacket) -> Boolean {
    override fun invoke(data: RespirationPacket) = data.sensorState == 0
}
