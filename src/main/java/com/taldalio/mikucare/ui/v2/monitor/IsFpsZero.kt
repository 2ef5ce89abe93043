/*
 * True only when the FPS string is exactly "0"; null or "00" gives false.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.OptionalString

private object IsFpsZero : (OptionalString) -> Boolean {
    override fun invoke(fps: OptionalString) = fps.value == "0"
}
