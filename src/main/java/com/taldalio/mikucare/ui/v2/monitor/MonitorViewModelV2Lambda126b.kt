/*
 * Creates a pair with the captured device id first and the token second, so both travel together
 * as one value.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.util.Pair

class MonitorViewModelV2Lambda126b(
    private val currentDeviceId: String
) : Function1<String, Pair<String, String>> {
    override fun invoke(rendezvousToken: String): Pair<String, String> {
        return Pair(this.currentDeviceId, rendezvousToken)
    }
}
