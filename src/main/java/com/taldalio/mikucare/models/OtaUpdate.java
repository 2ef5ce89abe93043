/*
 * Pairs an update type with a duration string; isForced tests the type.
 */
package com.taldalio.mikucare.models;

public class OtaUpdate {

  public String updateType;
  public  String updateDuration;

  public OtaUpdate(String updateType, String updateDuration) {
    this.updateType = updateType;
    this.updateDuration = updateDuration;
  }

  public boolean isForced() {
    // A null type counts as not forced, and matching is case-sensitive, so "Force" gives false.
    return updateType != null && (updateType.equals("force") || (updateType.equals("forced")));
  }

}
