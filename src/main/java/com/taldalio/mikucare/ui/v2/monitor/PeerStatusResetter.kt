package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device
import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus

// A status reported for another device is replaced by status 0 for the current device
val PeerStatusResetter: (PeerConnectionStatus, Device) -> PeerConnectionStatus = { status, device ->
    when (device.deviceId == status.deviceId) {
        true -> status
        // Keeps the current deviceId so downstream matching by deviceId still succeeds.
        false -> PeerConnectionStatus(device.deviceId, 0)
    }
}
