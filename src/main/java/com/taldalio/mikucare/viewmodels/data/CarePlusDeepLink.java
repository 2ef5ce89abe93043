/*
 * Carries a deep link's page, id and device id; device is the only mutable field and stays null
 * until assigned.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.models.Device;

public class CarePlusDeepLink {

    public final String page;
    public final String id;
    public final String deviceId;

    public Device device;

    public CarePlusDeepLink(String page, String id, String deviceId) {
        this.page = page;
        this.id = id;
        this.deviceId = deviceId;
    }
}
