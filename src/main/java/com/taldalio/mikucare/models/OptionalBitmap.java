/*
 * Carries a possibly null Bitmap inside a non-null wrapper object.
 */
package com.taldalio.mikucare.models;

import android.graphics.Bitmap;

public class OptionalBitmap {
  public final Bitmap value;

  public OptionalBitmap(Bitmap value)
  {
    this.value = value;
  }
}
