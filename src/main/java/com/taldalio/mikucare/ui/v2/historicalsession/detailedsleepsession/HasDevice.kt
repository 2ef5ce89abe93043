/*
 * Predicate that is true only when the wrapper holds a non-null device.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.libs.Repository

internal object HasDevice: (Repository.DeviceWrapper) -> Boolean {
	override fun invoke(d: Repository.DeviceWrapper): Boolean = d.device != null
}
