/*
 * True for any FPS value other than the exact string "0", including null.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.OptionalString

private object IsFpsNonZero : (OptionalString) -> Boolean {
    override fun invoke(fps: OptionalString) = fps.value != "0"
}
