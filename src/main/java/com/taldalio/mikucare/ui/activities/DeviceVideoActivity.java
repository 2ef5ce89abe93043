/*
 * Plays a device's alert video with ExoPlayer once the view model supplies its stream URL. The
 * player and the URL arrive separately, so preparePlayer runs both from the URL subscriber and
 * from initPlayer, and it acts only when both are present. The player is created and released with
 * the visible lifecycle: onStart/onStop above API 23, onResume/onPause otherwise. The window,
 * position and play-when-ready flag are kept in fields across releases and in the saved state
 * across recreation.
 */
package com.taldalio.mikucare.ui.activities;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.DeviceActivity;
import com.taldalio.mikucare.viewmodels.DeviceVideoViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * An activity that plays media using {@link SimpleExoPlayer}.
 */
public class DeviceVideoActivity extends MikuActivity {
    private PlayerView videoView;
    private DeviceVideoViewModel viewModel;
    private DefaultDataSourceFactory dataSourceFactory;
    private SimpleExoPlayer player;
    /**
     * C.TIME_UNSET and C.INDEX_UNSET mean there is no saved position; while the window is unset,
     * preparePlayer skips the seek and playback starts from the beginning.
     */
    private long startPosition = C.TIME_UNSET;
    private int startWindow = C.INDEX_UNSET;
    private boolean autoPlay = true;
    private Uri uri = null;

    private static final String KEY_START_POSITION = "KEY_START_POSITION";
    private static final String KEY_START_WINDOW = "KEY_START_WINDOW";
    private static final String KEY_AUTO_PLAY = "KEY_AUTO_PLAY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras;
        DeviceActivity deviceActivity = null;

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; when keys are missing, the defaults match
            // the field initialisers.
            startPosition = savedInstanceState.getLong(KEY_START_POSITION, C.TIME_UNSET);
            startWindow = savedInstanceState.getInt(KEY_START_WINDOW, C.INDEX_UNSET);
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY, true);
        }

        setContentView(R.layout.activity_device_video);

        extras = getIntent().getExtras();

        if (extras != null) {
            deviceActivity = extras.getParcelable("com.taldalio.mikucare.intent_device_activity");
        }

        // The title shows two-digit month.day.year, then the hour without padding, the minutes and
        // the AM/PM marker; toUpperCase applies to the whole date text.
        final DateTimeFormatter fmt = DateTimeFormat.forPattern("MM.dd.yy, h:mma");
        setTitle("Miku Alert " + deviceActivity.createdAt.toString(fmt).toUpperCase());
        viewModel = new DeviceVideoViewModel(application(), deviceActivity);

        videoView = findViewById(R.id.video);

        // HTTP requests from sources built on this factory send a user agent derived from the
        // package name.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getPackageName()));

        // get video stream url
        addDisposable(viewModel.videoUrl().observeOn(AndroidSchedulers.mainThread()).subscribe((url) -> {
            uri = Uri.parse(url);
            preparePlayer();
        }));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();

        super.onDestroy();
    }

    private void initPlayer() {
        if (player == null) {
            TrackSelector trackSelector = new DefaultTrackSelector();
            player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
            videoView.setPlayer(player);
            videoView.requestFocus();

            // If the URL has already arrived, this prepares at once; otherwise the URL subscriber
            // prepares later.
            preparePlayer();
        }
    }

    private void preparePlayer() {
        if (player != null && uri != null) {
            player.setPlayWhenReady(autoPlay);
            MediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri);
            player.prepare(mediaSource);
            if (startWindow != C.INDEX_UNSET) {
                player.seekTo(startWindow, startPosition);
            }
        }
    }

    /**
     * State is copied out before release, so the next initPlayer resumes at the same window and
     * position.
     */
    private void releasePlayer() {
        if (player != null) {
            updateStateFromPlayer();
            player.release();
            player = null;
        }
    }

    private void updateStateFromPlayer() {
        if (player != null) {
            // Clamped to 0, so a negative position is never stored.
            startPosition = Math.max(0, player.getCurrentPosition());
            startWindow = player.getCurrentWindowIndex();
            autoPlay = player.getPlayWhenReady();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Above API 23 the player is still alive here, so fresh values are read; if it was already
        // released, the fields keep what releasePlayer copied.
        updateStateFromPlayer();
        outState.putLong(KEY_START_POSITION, startPosition);
        outState.putInt(KEY_START_WINDOW, startWindow);
        outState.putBoolean(KEY_AUTO_PLAY, autoPlay);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 24 an activity can be visible without being resumed (multi-window), so there
        // the player lives from onStart to onStop.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check also covers newer APIs where onStart left no player, so resuming ends
        // with a player in place.
        if (Util.SDK_INT <= 23 || player == null) {
            initPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }
}
