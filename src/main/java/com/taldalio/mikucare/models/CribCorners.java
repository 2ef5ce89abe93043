/*
 * Four crib corner points plus a validity flag, copied in order from the first four entries of an
 * array.
 */
package com.taldalio.mikucare.models;

import android.graphics.PointF;

public class CribCorners {
    public PointF corner1;
    public PointF corner2;
    public PointF corner3;
    public PointF corner4;
    public boolean valid;

    /**
     * An array with fewer than four entries throws.
     */
    public CribCorners(PointF[] corners, boolean valid) {
        this.corner1 = corners[0];
        this.corner2 = corners[1];
        this.corner3 = corners[2];
        this.corner4 = corners[3];
        this.valid = valid;
    }
}
