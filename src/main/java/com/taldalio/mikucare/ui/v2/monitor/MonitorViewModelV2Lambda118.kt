/*
 * Returns true only when the nested device wrapper actually holds a device, the opposite of the
 * empty-device check on a bare wrapper.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.data.DeviceUserEnabledSsid

object MonitorViewModelV2Lambda118 : Function1<DeviceUserEnabledSsid, Boolean> {
    override fun invoke(deviceUserEnabledSsid: DeviceUserEnabledSsid): Boolean {
        return deviceUserEnabledSsid.deviceUser.deviceWrapper.device != null
    }
}
