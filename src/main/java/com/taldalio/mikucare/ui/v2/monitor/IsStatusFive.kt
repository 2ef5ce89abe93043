/*
 * Predicate that is true when the peer connection status code equals 5, whatever its device id.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus

private object IsStatusFive : Function1<PeerConnectionStatus, Boolean> {
    override fun invoke(peerConnectionStatus: PeerConnectionStatus): Boolean {
        return peerConnectionStatus.status == 5
    }
}
