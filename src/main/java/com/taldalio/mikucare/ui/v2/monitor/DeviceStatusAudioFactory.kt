/*
 * Packs a device, its peer status, the microphone permission flag and an offline flag into the
 * value DeviceStatusAudioMapper and MatchingDeviceStatusFilter take.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device
import com.taldalio.mikucare.viewmodels.MonitorViewModel
import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus

val DeviceStatusAudioFactory: (Device?, PeerConnectionStatus?, Boolean, Boolean) -> MonitorViewModel.DeviceStatusAudio = { device, status, isRecordAudioGranted, isOffline
    -> MonitorViewModel.DeviceStatusAudio(device, status, isRecordAudioGranted, isOffline) }
