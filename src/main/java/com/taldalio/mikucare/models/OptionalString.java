/*
 * Carries a possibly null String inside a non-null wrapper object.
 */
package com.taldalio.mikucare.models;

public class OptionalString {
  public final String value;

  public OptionalString(String value)
  {
    this.value = value;
  }
}
