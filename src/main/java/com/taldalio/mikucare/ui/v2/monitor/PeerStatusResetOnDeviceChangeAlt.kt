/*
 * Compares the status's device id with the selected device; on a mismatch it yields a new status
 * for that device with code 0, else returns the input.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device
import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus

private object PeerStatusResetOnDeviceChangeAlt :
    Function2<PeerConnectionStatus, Device, PeerConnectionStatus> {
    override fun invoke(peerConnectionStatus: PeerConnectionStatus, device: Device): PeerConnectionStatus {
        return if (device.deviceId != peerConnectionStatus.deviceId) {
            PeerConnectionStatus(device.deviceId, 0)
        } else peerConnectionStatus
    }
}
