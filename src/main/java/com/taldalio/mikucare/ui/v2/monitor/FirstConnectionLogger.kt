/*
 * Logs the monitor state integer and passes it through unchanged as a side-effecting map step.
 */
package com.taldalio.mikucare.ui.v2.monitor

import timber.log.Timber

internal object FirstConnectionLogger : (Int) -> Int {
    override fun invoke(state: Int): Int {
        return state.also {
            Timber.d("1ST CONNECTION: monitor state: %s", it)
        }
    }
}
