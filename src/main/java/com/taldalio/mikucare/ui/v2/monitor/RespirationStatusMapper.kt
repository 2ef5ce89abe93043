/*
 * Builds a respiration status from the subject name, the sensor state and a timestamp set
 * elapsedSeconds before now, so 30 gives thirty seconds ago.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device
import com.taldalio.mikucare.pipe.data.RespirationPacket
import com.taldalio.mikucare.viewmodels.MonitorViewModel

import org.joda.time.DateTime

val RespirationStatusMapper: (RespirationPacket, Device) -> MonitorViewModel.RespirationStatus = { data, device ->
    MonitorViewModel.RespirationStatus(
        device.subjectName,
        data.sensorState,
        DateTime().minusSeconds(data.elapsedSeconds)
    )
}
