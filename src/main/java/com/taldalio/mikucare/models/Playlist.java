/*
 * Song titles plus the selected song; the no-argument constructor gives an empty list and an idle
 * default SelectedSong, never null fields.
 */
package com.taldalio.mikucare.models;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
  public final List<String> titles;
  public final SelectedSong selectedSong;

  public Playlist()
  {
    titles = new ArrayList<>();
    selectedSong = new SelectedSong();
  }

  public Playlist(List<String> titles, SelectedSong selectedSong)
  {
    // The given list is stored by reference, so later changes by the caller show here.
    this.titles = titles;
    this.selectedSong = selectedSong;
  }
}
