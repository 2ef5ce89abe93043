/*
 * Logs the video state and returns the device id, which the state does not affect.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

import timber.log.Timber

val VideoStateLogger: (Int?, Device) -> String = { state, device ->
    Timber.d("video state: %s. either disconnected, unable to connect, or offline", state)
    device.deviceId
}
