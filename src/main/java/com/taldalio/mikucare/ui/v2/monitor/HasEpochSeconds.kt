/*
 * Keeps respiration packets whose epochSeconds is zero or more; -1 or lower fails.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.RespirationPacket

internal object HasEpochSeconds : (RespirationPacket) -> Boolean {
    override fun invoke(data: RespirationPacket): Boolean {
        return data.epochSeconds > -1
    }
}
