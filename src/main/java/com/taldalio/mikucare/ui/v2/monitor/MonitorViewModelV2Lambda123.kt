/*
 * Used as a two-input combiner, it ignores the active flag and always returns the device
 * unchanged.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

object MonitorViewModelV2Lambda123 : Function2<Boolean?, Device, Device> {
    override fun invoke(isActive: Boolean?, device: Device): Device {
        return device
    }
}
