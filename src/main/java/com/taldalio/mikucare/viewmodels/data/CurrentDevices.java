/*
 * Keeps a device list and the current id together without resolving the id, unlike CurrentDevice,
 * which looks the device up.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.models.Device;

import java.util.List;

public class CurrentDevices {

    public final List<Device> devices;
    public final String currentDeviceId;

    public CurrentDevices(List<Device> devices, String currentDeviceId) {
        this.devices = devices;
        this.currentDeviceId = currentDeviceId;
    }
}
