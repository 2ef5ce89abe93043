/*
 * Pairs a repository device wrapper with a user and orders pairs by device id, then
 * critical-update flag, then OTA update type, then user id. Each step compares the other object
 * against this one, so ids sort in descending order.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.models.User;

import timber.log.Timber;

public class DeviceUser implements Comparable<DeviceUser> {

    public final Repository.DeviceWrapper deviceWrapper;
    public final User user;

    public DeviceUser(Repository.DeviceWrapper deviceWrapper, User user) {
        this.deviceWrapper = deviceWrapper;
        this.user = user;
    }

    @Override
    public int compareTo(DeviceUser o) {
        // A 0 from the device checks falls through to the user comparison.
        int c = 0;
        if (o.deviceWrapper.device != null && deviceWrapper.device != null) {
            // Example: this id "a" and other id "b" give "b".compareTo("a") = 1, so this pair
            // sorts after the other one.
            c = o.deviceWrapper.device.realmGet$deviceId().compareTo(deviceWrapper.device.realmGet$deviceId());
            if (c == 0) {
                // When the ids are equal, any difference in the flag yields -1, whichever side has
                // it set.
                if (o.deviceWrapper.device.realmGet$criticalUpdateInProgress() != deviceWrapper.device.realmGet$criticalUpdateInProgress()) {
                    c = -1;
                }
            }
            if (c == 0) {
                // Update types are compared only when both are present; if only one side has a
                // type, the result is -1.
                if (o.deviceWrapper.device.realmGet$otaUpdateType() != null && deviceWrapper.device.realmGet$otaUpdateType() != null) {
                    c = o.deviceWrapper.device.realmGet$otaUpdateType().compareTo(deviceWrapper.device.realmGet$otaUpdateType());
                } else if (o.deviceWrapper.device.realmGet$otaUpdateType() != null || deviceWrapper.device.realmGet$otaUpdateType() != null) {
                    c = -1;
                }
            }
        } else if (o.deviceWrapper.device != null || deviceWrapper.device != null) {
            // Exactly one null device gives -1; when both are null, c stays 0 and the users
            // decide.
            c = -1;
            Timber.d("one device is null");
        } else {
            Timber.d("both devices are null");
        }
        if (c == 0) {
            if (o.user != null && user != null) {
                // User ids are also compared other-against-this; if just one user is null the
                // result is -1, and if both are null it is 0.
                c = o.user.realmGet$userId().compareTo(user.realmGet$userId());
            } else if (o.user == null && user == null) {
                Timber.d("both users are null");
            } else {
                Timber.d("one user is null");
                c = -1;
            }
        }
        return c;
    }
}
