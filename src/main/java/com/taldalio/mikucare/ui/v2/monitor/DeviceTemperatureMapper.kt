/*
 * Pairs a temperature packet with the id of the given device in a
 * MonitorViewModel.DeviceTemperature; the packet is passed through untouched, so a null packet
 * reaches the result.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device
import com.taldalio.mikucare.pipe.data.TemperaturePacket
import com.taldalio.mikucare.viewmodels.MonitorViewModel

private object DeviceTemperatureMapper :
    Function2<TemperaturePacket?, Device, MonitorViewModel.DeviceTemperature> {
    override fun invoke(packet: TemperaturePacket?, device: Device): MonitorViewModel.DeviceTemperature {
        return MonitorViewModel.DeviceTemperature(device.deviceId, packet)
    }
}
