/*
 * Maps a respiration packet to its respiration rate, which may be null.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.RespirationPacket

internal object RespirationRateGetter : (RespirationPacket) -> Int? {
    override fun invoke(data: RespirationPacket): Int? {
        return data.respirationRate
    }
}
