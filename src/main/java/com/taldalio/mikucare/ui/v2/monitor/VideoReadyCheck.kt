/*
 * Needs a device IP address, calling false, failed true and offline false, and the two Floats are
 * ignored.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Device

val VideoReadyCheck: (Float?, Float?, Device, Boolean?, Boolean, Boolean?) -> Boolean = { _, _, device, calling, failed, offline ->
    device.ipAddress?.let { !calling!! && failed && !offline!! } ?: false
}
