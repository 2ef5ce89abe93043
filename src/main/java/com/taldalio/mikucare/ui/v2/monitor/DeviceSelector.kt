/*
 * Combiner that ignores its Boolean argument, null included, and returns the device unchanged.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

private object DeviceSelector : Function2<Boolean?, Device, Device> {
    override fun invoke(ignored: Boolean?, device: Device): Device {
        return device
    }
}
