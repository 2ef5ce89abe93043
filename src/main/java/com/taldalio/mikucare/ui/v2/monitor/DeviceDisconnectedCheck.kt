/*
 * Tells whether a device response reports the device as disconnected, logging any non-null status
 * first.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.services.responses.DeviceResponse

import timber.log.Timber

val DeviceDisconnectedCheck: (DeviceResponse) -> Boolean = { deviceResponse ->
    if (deviceResponse.device.connectionStatus != null) {
        Timber.d("CONNECTION STATUS = %s", deviceResponse.device.connectionStatus)
    }
    deviceResponse.device.connectionStatus?.let {
        // A null status gives false.
        deviceResponse.device.connectionStatus == "disconnected"
    } ?: false
}
