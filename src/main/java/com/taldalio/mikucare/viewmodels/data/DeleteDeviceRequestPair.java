/*
 * Pairs a delete-device request with the id of the device it targets, keeping the id next to the
 * request object.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.services.requests.DeleteDeviceRequest;

public class DeleteDeviceRequestPair {

    public final DeleteDeviceRequest request;
    public final String deviceId;

    public DeleteDeviceRequestPair(DeleteDeviceRequest request, String deviceId) {
        this.request = request;
        this.deviceId = deviceId;
    }
}
