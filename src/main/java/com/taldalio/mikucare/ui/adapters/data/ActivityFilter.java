/*
 * Mutable holder pairing a display title with a filter string and whether that filter is selected.
 */
package com.taldalio.mikucare.ui.adapters.data;

public class ActivityFilter {
  public String title;
  public String filter;
  public boolean isSelected;

  public ActivityFilter(String title, String filter, boolean isSelected) {
    this.title = title;
    this.filter = filter;
    this.isSelected = isSelected;
  }
}
