/*
 * Maps a combined device, peer status, microphone and offline value to an integer monitor state,
 * and the first matching rule wins.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.MonitorViewModel

import timber.log.Timber

@Suppress("EXPERIMENTAL_API_USAGE")
class DeviceStatusAudioMapper(private val isRoi: Boolean) :
    (MonitorViewModel.DeviceStatusAudio) -> Int {
    // Maps the peer connection status of the current device to a monitor state
    override fun invoke(deviceStatusAudio: MonitorViewModel.DeviceStatusAudio): Int {
        val device = deviceStatusAudio.device
        val status = deviceStatusAudio.status
        val isRecordingAudioGranted = deviceStatusAudio.isRecordAudioGranted
        Timber.d(
            "current device: %s received status: %s for device: %s with mic: %s",
            device.deviceId,
            status.status,
            status.deviceId,
            isRecordingAudioGranted
        )
        val newState = when {
            // A critical update outranks every status, but when isRoi is set it does so only if
            // honorDuringOnboardROI holds.
            device.criticalUpdateInProgress && (!isRoi || device.honorDuringOnboardROI) -> 4
            status.status == 2 -> 2
            status.status == 0 ||
                status.status == 7 -> 0
            // This is reached only for statuses other than 2, 0 and 7, so those ignore microphone
            // permission.
            !isRecordingAudioGranted -> 7
            // Example: status 4 while offline gives 1, not 8, and status 5 skips this rule.
            status.status != 5 && deviceStatusAudio.isOffline -> 1
            status.status == 4 -> 8
            status.status == 6 -> 6
            device.ipAddress != null && status.status == 5 -> 3
            else -> 5
        }
        return newState
    }
}
