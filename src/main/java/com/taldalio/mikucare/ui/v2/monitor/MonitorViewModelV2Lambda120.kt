/*
 * Hands a combined device, user and network snapshot to the peer connection client as credentials.
 * The device and user fields are passed straight through, while four values are derived first: the
 * two filtered SSIDs, the effective IPv6 flag and whether the device counts as connected. When no
 * client is present, nothing is done. The enabled flag in the snapshot is not read here.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.libs.utils.WifiFilterUtil
import com.taldalio.mikucare.viewmodels.data.DeviceUserEnabledSsid

import timber.log.Timber

class MonitorViewModelV2Lambda120(
    private val application: MikuApplication
) : Function1<DeviceUserEnabledSsid, Unit> {
    override fun invoke(deviceUserEnabledSsid: DeviceUserEnabledSsid) {
        // When peerConnectionClient() returns null, the whole call is skipped, so no credentials
        // are set.
        if (application.peerConnectionClient() != null) {
            val localSsid = deviceUserEnabledSsid.ssid
            val remoteSsid = deviceUserEnabledSsid.deviceUser.deviceWrapper.device.ssid
            // The local and remote SSIDs go through the same filter before they are logged and
            // passed on, so both sides are compared in the same form.
            val filteredSsid = WifiFilterUtil.filter(localSsid)
            val filteredRemote = WifiFilterUtil.filter(remoteSsid)
            Timber.d("comparing ssid local %s to remote %s", filteredSsid, filteredRemote)

            Timber.d("1ST CONNECTION: monitor has a device, set credentials")

            // IPv6 is used only when the snapshot requests it and the device also allows it; if
            // either is false, the result is false.
            val ipv6 =
                deviceUserEnabledSsid.ipv6 && deviceUserEnabledSsid.deviceUser.deviceWrapper.device.allowIpv6
            // A missing connection status counts as connected; otherwise only the exact string
            // "connected" gives true, so "offline" would give false.
            val deviceIsConnected =
                if (deviceUserEnabledSsid.deviceUser.deviceWrapper.device.connectionStatus != null)
                    deviceUserEnabledSsid.deviceUser.deviceWrapper.device.connectionStatus == "connected"
                else
                    true
            val ipAddress = deviceUserEnabledSsid.ipAddress.ipAddress
            // Arguments are passed by position, so their order must match the setCredentials
            // parameter order exactly.
            application.peerConnectionClient().setCredentials(
                deviceUserEnabledSsid.deviceUser.user.userId,
                deviceUserEnabledSsid.deviceUser.deviceWrapper.device.deviceId,
                deviceUserEnabledSsid.deviceUser.deviceWrapper.device.fingerprint,
                deviceUserEnabledSsid.deviceUser.deviceWrapper.device.nonce,
                deviceUserEnabledSsid.deviceUser.deviceWrapper.device.isPairedSecure,
                deviceUserEnabledSsid.deviceUser.deviceWrapper.device.criticalUpdateInProgress,
                deviceUserEnabledSsid.deviceUser.deviceWrapper.device.otaUpdate()
                    .isForced(),
                ipAddress,
                deviceUserEnabledSsid.deviceUser.deviceWrapper.device.rendCert,
                filteredSsid,
                filteredRemote,
                ipv6,
                deviceUserEnabledSsid.rendezvous,
                deviceUserEnabledSsid.testSignalServer,
                deviceIsConnected,
                deviceUserEnabledSsid.deviceUser.deviceWrapper.device.useNACK
            )
        }

    }
}
