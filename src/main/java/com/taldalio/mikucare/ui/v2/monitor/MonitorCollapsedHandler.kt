/*
 * When the collapsed state changes, disables video in the peer connection while collapsed, if a
 * client exists. It then always publishes the new flag to the view model's subject.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.MikuApplication

internal class MonitorCollapsedHandler(private val application: MikuApplication, private val viewModel: MonitorViewModelV2) : (Boolean) -> Unit {
    override fun invoke(isCollapsed: Boolean) {
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().setVideoEnabled(!isCollapsed)
        }
        viewModel.isMonitorCollapsedSubject.onNext(isCollapsed)
    }
}
