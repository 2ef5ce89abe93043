/*
 * Logs each video quality value at debug level through Timber and passes it on unchanged.
 */
package com.taldalio.mikucare.ui.v2.monitor

import timber.log.Timber

private object VideoQualityLogger : Function1<Int, Int> {
    override fun invoke(it: Int): Int {
        Timber.d("Video quality changed: %s", it)
        return it
    }
}
