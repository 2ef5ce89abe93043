/*
 * Returns the isEnabled flag, so as a predicate it accepts only values marked enabled.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.data.DeviceUserEnabledSsid

object MonitorViewModelV2Lambda117 : Function1<DeviceUserEnabledSsid, Boolean> {
    override fun invoke(deviceUserEnabledSsid: DeviceUserEnabledSsid): Boolean {
        return deviceUserEnabledSsid.isEnabled
    }

}
