/*
 * Pairs a device id with a Bitmap; both references are final after construction.
 */
package com.taldalio.mikucare.pipe.data;

import android.graphics.Bitmap;

public class Screenshot {
    public final String deviceId;
    public final Bitmap bitmap;

    public Screenshot(String deviceId, Bitmap bitmap) {
        this.deviceId = deviceId;
        this.bitmap = bitmap;
    }
}
