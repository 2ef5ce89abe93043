/*
 * Reads the device's infocenter flag, falling back to false when the device is null.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

object MonitorViewModelV2Lambda124 : Function1<Device?, Boolean> {
    override fun invoke(device: Device?): Boolean {
        return device?.infocenter ?: false
    }
}
