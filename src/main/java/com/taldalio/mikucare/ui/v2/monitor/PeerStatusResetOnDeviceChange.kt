/*
 * Reconciles a peer connection status with the selected device: when the ids differ it returns a
 * new status for that device with code 0, otherwise the status unchanged.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device
import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus

private object PeerStatusResetOnDeviceChange :
    Function2<PeerConnectionStatus, Device, PeerConnectionStatus> {
    override fun invoke(peerConnectionStatus: PeerConnectionStatus, device: Device): PeerConnectionStatus {
        return if (device.deviceId != peerConnectionStatus.deviceId) {
            PeerConnectionStatus(device.deviceId, 0)
        } else peerConnectionStatus
    }
}
