/*
 * Yields the device's access string, falling back to "full" when it is null; the first argument is
 * ignored.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

internal object DeviceAccessOrDefault : (Boolean?, Device) -> String {
    override fun invoke(first: Boolean?, device: Device): String {
        return if (device.`realmGet$deviceAccess`() != null) {
            device.`realmGet$deviceAccess`()
        } else { "full" }
    }
}
