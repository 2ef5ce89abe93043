/*
 * Combines a device wrapper and a user into one DeviceUser, so two separate inputs can be handled
 * downstream as a single value.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.libs.Repository
import com.taldalio.mikucare.models.User
import com.taldalio.mikucare.viewmodels.data.DeviceUser

object MonitorViewModelV2Lambda112 : Function2<Repository.DeviceWrapper, User, DeviceUser> {
    override fun invoke(device: Repository.DeviceWrapper, user: User): DeviceUser {
        return DeviceUser(device, user)
    }
}
