package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.libs.Repository

/**
 * Returns true only when the wrapper holds no device, which lets callers detect the empty-device
 * state before reading device fields.
 */
object MonitorViewModelV2Lambda102 : Function1<Repository.DeviceWrapper, Boolean> {
    override fun invoke(deviceWrapper: Repository.DeviceWrapper): Boolean {
        return deviceWrapper.device == null
    }
}
