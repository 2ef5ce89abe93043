/*
 * Decides whether the device's access value permits use: it is false only for the exact string
 * "none", and true for null and for every other string.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.data.DeviceUserEnabledSsid

object MonitorViewModelV2Lambda119 : Function1<DeviceUserEnabledSsid, Boolean> {
    override fun invoke(deviceUserEnabledSsid: DeviceUserEnabledSsid): Boolean {
        return when(deviceUserEnabledSsid.deviceUser.deviceWrapper.device.deviceAccess){
            null -> true
            "none" -> false
            else -> true
        }
    }
}
