/*
 * Treats two DeviceUser values as the same exactly when compareTo returns zero, so equality
 * follows DeviceUser's own ordering.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.data.DeviceUser

object MonitorViewModelV2Lambda113 : Function2<DeviceUser, DeviceUser, Boolean> {
    override fun invoke(current: DeviceUser, next: DeviceUser): Boolean {
        return current.compareTo(next) == 0
    }
}
