/*
 * Network details reported by a device, such as its hostname, local IP, Wi-Fi SSID, signal and MAC
 * address.
 */
package com.taldalio.mikucare.models;

public class DeviceConnectivity {
    public String hostname;
    public String ipLocal;
    public String ssid;
    public String frequency;
    public String txBitrate;
    public float signalLevel;
    public String signalQuality;
    public int throttle_rate;
    public String mac;
}
