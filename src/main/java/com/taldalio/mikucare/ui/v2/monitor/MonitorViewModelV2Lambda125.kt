/*
 * Maps a device to its id, which the return type allows to be null.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

object MonitorViewModelV2Lambda125 : Function1<Device, String?> {
    override fun invoke(device: Device): String? {
        return device.deviceId
    }
}
