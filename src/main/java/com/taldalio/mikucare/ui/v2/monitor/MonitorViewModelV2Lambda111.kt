/*
 * Writes a fixed debug log line and does nothing else; the granted value is never read.
 */
package com.taldalio.mikucare.ui.v2.monitor

import timber.log.Timber

object MonitorViewModelV2Lambda111 : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        Timber.d("audio granted - reconnect")
    }
}
