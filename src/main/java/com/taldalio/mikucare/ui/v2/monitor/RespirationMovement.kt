/*
 * Extracts a respiration packet's movement value, passing a null through unchanged.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.RespirationPacket

private object RespirationMovement : (RespirationPacket) -> Float? {
    override fun invoke(data: RespirationPacket): Float? = data.movement
}
