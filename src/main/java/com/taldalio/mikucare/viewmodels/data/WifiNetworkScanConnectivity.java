/*
 * Pairs a scanned Wi-Fi network with a device connectivity value in one mutable holder.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.models.DeviceConnectivity;
import com.taldalio.mikucare.models.WifiNetworkScan;

public class WifiNetworkScanConnectivity {
    public WifiNetworkScan network;
    public DeviceConnectivity connectivity;
}
