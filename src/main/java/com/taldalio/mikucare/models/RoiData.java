/*
 * Wraps one CribCorners value in a field named ROI.
 */
package com.taldalio.mikucare.models;

public class RoiData {
  public CribCorners ROI;

  public RoiData(CribCorners ROI) {
    this.ROI = ROI;
  }
}
