/*
 * Immutable pairing of a text string with whether it is selected.
 */
package com.taldalio.mikucare.ui.adapters.data;

public class StringData {
  public final String text;
  public final boolean isSelected;

  public StringData(String text, boolean isSelected) {
    this.text = text;
    this.isSelected = isSelected;
  }
}
