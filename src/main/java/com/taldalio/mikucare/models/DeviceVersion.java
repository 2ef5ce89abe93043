/*
 * Two version strings reported by a device, one for each component.
 */
package com.taldalio.mikucare.models;

public class DeviceVersion {
    public String mikuVersion;
    public String xethruVersion;
}
