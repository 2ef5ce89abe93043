/*
 * Function object that delegates to the Device accessor `realmGet$ambientLightLevel`, so it yields
 * that nullable Boolean.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.models.Device

internal object AmbientLightOfDevice: (Device) -> Boolean? by(Device::`realmGet$ambientLightLevel`) {
}
