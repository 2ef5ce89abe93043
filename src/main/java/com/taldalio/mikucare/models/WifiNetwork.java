/*
 * Plain holder for one scan result, with one helper that reads the encryption flag.
 */
package com.taldalio.mikucare.models;

/**
 * A Wi-Fi network the device found while scanning, as listed by its WifiList endpoint.
 */
public class WifiNetwork {
    /**
     * "on" when the network asks for a password, "off" when it is open.
     */
    public String encryption;
    public int quality;
    public String ssid;
    public int channel;

    public WifiNetwork(String encryption, int quality, String ssid, int channel) {
        this.encryption = encryption;
        this.quality = quality;
        this.ssid = ssid;
        this.channel = channel;
    }

    public boolean isSecurityEnabled() {
        // The literal is the receiver, so a null encryption counts as open, and "ON" matches too.
        return "on".equalsIgnoreCase(encryption);
    }
}
