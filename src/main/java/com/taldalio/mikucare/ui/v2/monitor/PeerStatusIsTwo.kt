/*
 * Predicate that is true only when the peer connection's status field equals 2.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus

private object PeerStatusIsTwo : Function1<PeerConnectionStatus, Boolean> {
    override fun invoke(peerConnectionStatus: PeerConnectionStatus) = peerConnectionStatus.status == 2
}
