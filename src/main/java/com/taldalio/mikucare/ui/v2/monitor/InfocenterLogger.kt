/*
 * Returns the device's infocenter flag after logging it, so the value flows on unchanged to the
 * next step.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device
import timber.log.Timber

internal object InfocenterLogger : (Device) -> Boolean {
    override fun invoke(device: Device): Boolean {
        return device.`realmGet$infocenter`().also {
            Timber.d("current device infocenter = %s", it)
        }
    }
}
