/*
 * Keeps respiration packets whose epochSeconds is zero or more and drops negative values.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.RespirationPacket

val HasElapsedSecondsFilter: (RespirationPacket) -> Boolean = { data ->
    data.epochSeconds > -1
}
