/*
 * Carries a possibly null Long inside a non-null wrapper object.
 */
package com.taldalio.mikucare.models;

public class OptionalLong {
  public final Long value;

  public OptionalLong(Long value)
  {
    this.value = value;
  }
}
