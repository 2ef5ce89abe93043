/*
 * Mutable holder for the values of one account drawer row. The constructor sets all of them, and
 * callers can read or change them through the public fields.
 */
package com.taldalio.mikucare.ui.adapters.data;

public class AccountDrawerData {
  public int drawable;
  public String label;
  public boolean showIndicator;
  public int row;
  public boolean isColor;

  public AccountDrawerData(int drawable, String label, boolean showIndicator, int row, boolean isColor) {
    this.drawable = drawable;
    this.label = label;
    this.showIndicator = showIndicator;
    this.row = row;
    this.isColor = isColor;
  }
}
