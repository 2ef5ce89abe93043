/*
 * Holds the selected song's index, duration, title and playback state string. The no-argument
 * constructor gives index -1, duration 0, an empty title and state "IDLE". compareTo serves only
 * as an equality test and logs each comparison.
 */
package com.taldalio.mikucare.models;

import timber.log.Timber;

public class SelectedSong implements Comparable<SelectedSong> {
  public final int index;
  public final int duration;
  public final String title;
  public final String state;

  public SelectedSong()
  {
    this.index = -1;
    this.duration = 0;
    this.title = "";
    this.state = "IDLE";
  }

  public SelectedSong(int index, int duration, String title, String state)
  {
    this.index = index;
    this.duration = duration;
    this.title = title;
    this.state = state;
  }

  /**
   * Returns 0 only when all four fields match and -1 otherwise, whichever song would sort first,
   * so it signals equality, not order. A null title or state on this object, or a null argument,
   * throws NullPointerException.
   */
  @Override
  public int compareTo(SelectedSong value)
  {
    Timber.d("comparing index %s to %s duration %s to %s title %s to %s state %s to %s", index, value.index, duration, value.duration, title, value.title, state, value.state);

    if ((this.index == value.index) &&
        (this.duration == value.duration) &&
        (this.title.equals(value.title)) &&
        (this.state.equals(value.state))){
      Timber.d("THESE ARE EQUAL");
      return 0;
    }
    else {
      Timber.d("NOT THE SAME!!!");
      return -1;
    }
  }
}
