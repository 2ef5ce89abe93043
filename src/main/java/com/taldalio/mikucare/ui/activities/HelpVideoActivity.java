/*
 * Reads the title and video URL once in onCreate, builds an ExoPlayer in onStart and releases it
 * in onStop, so a player exists only while the screen is visible. Coming back to the screen builds
 * a new player, which starts the video from the beginning. Without a URL nothing is built or
 * played.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.taldalio.mikucare.R;

/**
 * Plays one help video (extras title and video_url) from start to end while the screen is shown.
 */
public class HelpVideoActivity extends MikuActivity {
    private PlayerView videoView;
    private SimpleExoPlayer player;
    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_video);

        // The title may come as any CharSequence, such as another activity's title.
        CharSequence title = getIntent().getCharSequenceExtra("com.taldalio.mikucare.title");
        if (title != null) {
            setTitle(title);
        }
        videoUrl = getIntent().getStringExtra("com.taldalio.mikucare.video_url");
        videoView = findViewById(R.id.video);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps a repeated onStart from building a second player while one is still
        // held.
        if (player == null && videoUrl != null) {
            player = new SimpleExoPlayer.Builder(this).build();
            videoView.setPlayer(player);
            player.setMediaItem(MediaItem.fromUri(videoUrl));
            player.setPlayWhenReady(true);
            player.prepare();
        }
    }

    @Override
    protected void onStop() {
        if (player != null) {
            // The view is detached before release so it never keeps a reference to a released
            // player.
            videoView.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }
}
