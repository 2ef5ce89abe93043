/*
 * Lists a playlist's song titles as music rows. Each title becomes a PlaylistRow that carries its
 * index, the selected song's duration and whether it is the song playing.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Playlist;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.ui.viewholders.MusicViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistAdapter extends MikuAdapter {
    private final Delegate delegate;

    public PlaylistAdapter(Delegate delegate) {
        this.delegate = delegate;

        // Section 0 must exist before takeData can replace it.
        insertSection(0, Collections.emptyList());
    }

    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        return new MusicViewHolder(view, delegate);
    }

    public void takeData(Playlist data) {
        setSection(0, createRows(data));
        notifyDataSetChanged();
    }

    /**
     * Every row gets the selected song's duration, but only the row at selectedSong.index is
     * marked as playing, and only when that duration is above 0. Example: with three titles,
     * selected index 1 and duration 120, row 1 is marked; with duration 0, no row is.
     */
    private List<PlaylistRow> createRows(Playlist data) {
        List<PlaylistRow> rows = new ArrayList<>();
        for (int i = 0; i < data.titles.size(); i++) {
            String title =  data.titles.get(i);
            rows.add(new PlaylistRow(title, i, data.selectedSong.duration, i == data.selectedSong.index && data.selectedSong.duration > 0));
        }
        return rows;
    }

    @Override
    protected int layout(int position) {
        return R.layout.viewholder_music;
    }

    public interface Delegate extends
            MusicViewHolder.Delegate
    {}

    /**
     * Row model bound by MusicViewHolder; index is the title's position in the playlist's titles
     * list.
     */
    public class PlaylistRow {

        public String title;

        public int index;
        public int duration;

        public boolean isPlaying;

        PlaylistRow(String title, int index, int duration, boolean isPlaying) {
            this.title = title;
            this.index = index;
            this.duration = duration;
            this.isPlaying = isPlaying;
        }
    }
}
