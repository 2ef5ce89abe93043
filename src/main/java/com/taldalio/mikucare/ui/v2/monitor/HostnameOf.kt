/*
 * Extracts the device's hostname, which is null when the device has none.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

private object HostnameOf : Function1<Device, String?> {
    override fun invoke(device: Device): String? {
        return device.hostname
    }
}
