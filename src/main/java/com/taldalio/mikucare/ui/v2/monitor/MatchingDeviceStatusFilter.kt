/*
 * Passes a combined value only when its status belongs to the same device, logging both ids, so
 * mismatched statuses are dropped.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.MonitorViewModel

import timber.log.Timber

val MatchingDeviceStatusFilter: (MonitorViewModel.DeviceStatusAudio) -> Boolean = { deviceStatusAudio ->
    Timber.d(
        "filtering device status audio: %s <-> %s",
        deviceStatusAudio.device.deviceId,
        deviceStatusAudio.status.deviceId
    )
    deviceStatusAudio.device.deviceId == deviceStatusAudio.status.deviceId
}
