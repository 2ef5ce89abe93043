package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.Playlist

/**
 * A function to check if the playlist has a selectable song. If the playlist
 * is empty, or no song with a positive duration is selected, it is not
 * selectable.
 */
private object PlaylistHasSelectableSong : (Playlist) -> Boolean {
    /**
     * An index of -1 means nothing is selected; a zero-length selected song is also rejected.
     */
    override fun invoke(playlist: Playlist): Boolean =
        playlist.run { titles.isNotEmpty() && selectedSong.index > -1 && selectedSong.duration > 0 }
}
