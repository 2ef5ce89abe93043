/*
 * Groups device activity entries under one date string. The list starts empty and callers add
 * entries to it.
 */
package com.taldalio.mikucare.ui.adapters.data;

import com.taldalio.mikucare.models.DeviceActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityGroup {
  public final String date;
  public final List<DeviceActivity> activity;

  public ActivityGroup(String date) {
    this.date = date;
    this.activity = new ArrayList<>();
  }
}
