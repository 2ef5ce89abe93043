/*
 * Builds an audio state from a name and two flags, discarding the first nullable argument.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.MonitorViewModel

val AudioStateFactory: (Boolean?, String?, Boolean, Boolean) -> MonitorViewModel.AudioState = { canUseAudio, name, enabled, active ->
    MonitorViewModel.AudioState(name, enabled, active)
}
