/*
 * Immutable pair of an integer position and a float offset, stored as given without checks.
 */
package com.taldalio.mikucare.viewmodels.data;

public class PositionOffset {
    public final int position;
    public final float offset;

    public PositionOffset(int position, float offset) {
        this.position = position;
        this.offset = offset;
    }
}
