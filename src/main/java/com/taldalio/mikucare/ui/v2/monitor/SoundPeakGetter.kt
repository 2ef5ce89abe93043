/*
 * Maps a respiration packet to its sound peak value, which may be null.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.RespirationPacket

internal object SoundPeakGetter : (RespirationPacket) -> Float? {
    override fun invoke(data: RespirationPacket): Float? {
        return data.soundPeak
    }
}
