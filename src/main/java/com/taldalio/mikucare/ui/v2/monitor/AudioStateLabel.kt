package com.taldalio.mikucare.ui.v2.monitor

import timber.log.Timber

/**
 * Computes the current audio state label from whether audio is on
 * and whether the app is in the background.
 */
private object AudioStateLabel: Function2<Boolean, Boolean, String> {
    /**
     * Timber returns Unit, so let only sequences the log before the label.
     */
    override fun invoke(isOn: Boolean, isBackground: Boolean): String =
        Timber.d("getting audio isOn:%s isBackground:%s", isOn, isBackground).let {
            when {
                // "off" is checked first, so audio that is off in the background still reads
                // "off".
                isOn.not() -> "off"
                isBackground -> "background"
                else -> "foreground"
            }
        }
}
