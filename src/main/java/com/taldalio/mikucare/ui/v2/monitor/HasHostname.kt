/*
 * Predicate that is true only for devices whose hostname is not null.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

private object HasHostname : Function1<Device, Boolean> {
    override fun invoke(device: Device): Boolean {
        return device.hostname != null
    }
}
