/*
 * Plain holder filled from the device's network lists; both fields start null.
 */
package com.taldalio.mikucare.models;

/**
 * A network in the device's scan or saved-network reports; the id is what the device uses to
 * delete a saved network.
 */
public class WifiNetworkScan {
    public String id;
    public String ssid;
}
