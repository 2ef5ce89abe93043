/*
 * Function object that delegates to the Device accessor `realmGet$ambientSoundLevel`, so it yields
 * that nullable Boolean.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.models.Device

internal object AmbientSoundOfDevice: (Device) -> Boolean? by(Device::`realmGet$ambientSoundLevel`)
