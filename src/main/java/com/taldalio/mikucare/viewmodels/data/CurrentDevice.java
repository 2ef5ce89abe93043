/*
 * Resolves an id against a device list, keeping the first device whose id equals it, or null when
 * none does.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.models.Device;

import java.util.List;

public class CurrentDevice {

    public final Device device;

    public CurrentDevice(List<Device> devices, String currentDeviceId) {
        Device match = null;
        for (Device device : devices) {
            // equals is called on each listed device's id, so a device with a null id throws; a
            // null currentDeviceId simply never matches.
            if (device.realmGet$deviceId().equals(currentDeviceId)) {
                match = device;
                break;
            }
        }
        this.device = match;
    }
}
