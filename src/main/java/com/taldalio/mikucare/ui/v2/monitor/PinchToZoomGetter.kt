/*
 * Reads the device's pinchToZoom flag so a stream can map devices to it.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

internal object PinchToZoomGetter : (Device) -> Boolean {
    override fun invoke(device: Device): Boolean {
        return device.`realmGet$pinchToZoom`()
    }
}
