/*
 * Unwraps a Repository.DeviceWrapper to its device, which may be null; HasDevice tests the same
 * field for null.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.libs.Repository
import com.taldalio.mikucare.models.Device

internal object DeviceOfWrapper: (Repository.DeviceWrapper)->Device? {
    override fun invoke(d: Repository.DeviceWrapper): Device? = d.device
}
