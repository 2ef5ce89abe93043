/*
 * Function object that delegates to the Device accessor `realmGet$analyticsShowAway`, so it yields
 * that nullable Boolean.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.models.Device

internal object ShowAwayOfDevice: (Device) -> Boolean? by(Device::`realmGet$analyticsShowAway`) {
}
