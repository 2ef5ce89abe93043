/*
 * Logs a token error's localized message at error level; the error itself is neither handled nor
 * changed.
 */
package com.taldalio.mikucare.ui.v2.monitor

import timber.log.Timber

object MonitorViewModelV2Lambda126a : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        Timber.e("token error: %s", error.localizedMessage)
    }
}
