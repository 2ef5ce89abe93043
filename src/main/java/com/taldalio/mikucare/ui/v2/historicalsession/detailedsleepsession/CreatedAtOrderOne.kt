/*
 * Compares two DeviceActivity records by createdAt, returning negative, zero or positive as
 * compareTo gives.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.models.DeviceActivity

internal object CreatedAtOrderOne  : (DeviceActivity, DeviceActivity) -> Int {
    override operator fun invoke(o1: DeviceActivity, o2: DeviceActivity) = o1.createdAt.compareTo(o2.createdAt)
}
