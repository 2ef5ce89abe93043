/*
 * True only when a peer connection status equals 2.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.data.PeerConnectionStatus

val IsConnectedStatus: (PeerConnectionStatus) -> Boolean = { status ->
    status.status == 2
}
