/*
 * Shows one playlist row: its title, plus a looping animation and a blue title while the row is
 * playing, or a static play icon and a gray title when it is not. The row passed to bindData is
 * kept so that a tap can report its index and title to the delegate.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.PlaylistAdapter;

public class MusicViewHolder extends MikuViewHolder {

    private final ImageView playingImageView;

    private final TextView titleTextView;

    /**
     * Built once for each holder and reused on every bind. Five frames of 100 ms each make a 500
     * ms cycle, which repeats because one-shot is turned off.
     */
    private final AnimationDrawable animationDrawable;

    /**
     * Replaced on each bind. onClick reads its index and title, so it relies on bindData having
     * run first.
     */
    private PlaylistAdapter.PlaylistRow playlistRow;

    private final Delegate delegate;

    public MusicViewHolder(View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
        playingImageView = itemView.findViewById(R.id.image_playing);
        titleTextView = itemView.findViewById(R.id.text_title);

        animationDrawable = new AnimationDrawable();
        animationDrawable.addFrame(itemView.getResources().getDrawable(R.drawable.playlist_playing_1), 100);
        animationDrawable.addFrame(itemView.getResources().getDrawable(R.drawable.playlist_playing_2), 100);
        animationDrawable.addFrame(itemView.getResources().getDrawable(R.drawable.playlist_playing_3), 100);
        animationDrawable.addFrame(itemView.getResources().getDrawable(R.drawable.playlist_playing_4), 100);
        animationDrawable.addFrame(itemView.getResources().getDrawable(R.drawable.playlist_playing_5), 100);
        animationDrawable.setOneShot(false);
    }

    @Override
    public void bindData(Object object) {
        playlistRow = (PlaylistAdapter.PlaylistRow) object;
        titleTextView.setText(playlistRow.title);

        // The not-playing branch swaps in a static image. On a recycled holder, that replaces the
        // animation an earlier bind may have shown.
        if (playlistRow.isPlaying) {
            playingImageView.setImageDrawable(animationDrawable);
            animationDrawable.start();
            titleTextView.setTextColor(ContextCompat.getColor(titleTextView.getContext(), R.color.blue2));
        } else {
            playingImageView.setImageResource(R.drawable.playlist_play);
            titleTextView.setTextColor(ContextCompat.getColor(titleTextView.getContext(), R.color.gray5));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        delegate.musicClicked(playlistRow.index, playlistRow.title);
    }

    public interface Delegate {

        void musicClicked(int index, String title);
    }
}
