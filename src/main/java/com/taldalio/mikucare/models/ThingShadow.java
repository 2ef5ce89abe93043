/*
 * Holds a desired CribCornersData and a reported RoiData side by side.
 */
package com.taldalio.mikucare.models;

public class ThingShadow {
  public CribCornersData desired;
  public RoiData reported;
}
