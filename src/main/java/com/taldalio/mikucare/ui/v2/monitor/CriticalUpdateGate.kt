/*
 * Yields true only when no critical update is running, enabled is true and isFocusing is false; a
 * null isFocusing throws at the !! assertion.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

private object CriticalUpdateGate : Function3<Device, Boolean, Boolean?, Boolean> {
    override fun invoke(device: Device, enabled: Boolean, isFocusing: Boolean?): Boolean {
        return (!device.criticalUpdateInProgress) && enabled && (!isFocusing!!)
    }
}
