package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.libs.Repository
import com.taldalio.mikucare.viewmodels.data.DeviceUser
import com.taldalio.mikucare.viewmodels.data.DeviceUserEnabledSsid

/**
 * Merges eight combined values into one; the refresh trigger in fourth position is dropped.
 */
object MonitorViewModelV2Lambda116 : Function8<
        DeviceUser,
        Boolean,
        String?,
        Boolean,
        Boolean,
        String?,
        Boolean,
        Repository.OnboardingIpAddress,
        DeviceUserEnabledSsid> {
    override fun invoke(
        deviceUser: DeviceUser,
        isEnabled: Boolean,
        ssid: String?,
        refresh: Boolean,
        ipv6: Boolean,
        rendezvous: String?,
        testSignalServer: Boolean,
        ipAddress: Repository.OnboardingIpAddress
    ): DeviceUserEnabledSsid {
        // the fourth combined value is not passed on
        return DeviceUserEnabledSsid(
            deviceUser,
            isEnabled,
            ssid,
            ipv6,
            rendezvous,
            testSignalServer,
            ipAddress
        )
    }
}
