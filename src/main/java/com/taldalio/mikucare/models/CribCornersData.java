/*
 * Wraps crib corner data held as a RoiData value.
 */
package com.taldalio.mikucare.models;

public class CribCornersData {
    public RoiData cribCorners;
}
