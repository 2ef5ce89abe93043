/*
 * Shows a track list and playback controls, driven by a view model that is shared with the list
 * adapter. The playlist stream fills the adapter and decides whether the now-playing controls are
 * visible. The volume and duration streams keep the seek bar and duration buttons in step with the
 * view model, while button taps and seek bar releases call view model methods. The view model's
 * onDestroy is called when the activity is destroyed.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.PlaylistAdapter;
import com.taldalio.mikucare.ui.views.SeparatorItemDecoration;
import com.taldalio.mikucare.viewmodels.MonitorPlaylistViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class PlaylistActivity extends MikuActivity {

    private MonitorPlaylistViewModel viewModel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        viewModel = new MonitorPlaylistViewModel(application());

        final RecyclerView recyclerView = findViewById(R.id.recycler_music);
        // The list's size does not depend on its contents, which lets RecyclerView skip relayout
        // of the list itself when items change.
        recyclerView.setHasFixedSize(true);

        final PlaylistAdapter adapter = new PlaylistAdapter(viewModel);
        recyclerView.setAdapter(adapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The music row layout is the only entry handed to the separator decoration.
        int[] viewTypes = new int[]{R.layout.viewholder_music};

        recyclerView.addItemDecoration(new SeparatorItemDecoration(recyclerView.getContext(), viewTypes));

        final ProgressBar progressBar = findViewById(R.id.progress);

        final TextView trackTitleView = findViewById(R.id.text_track_title);

        final View controlsView = findViewById(R.id.view_controls);

        // The controls stay hidden until a playlist with a playable selected song arrives.
        controlsView.setVisibility(View.GONE);

        ImageButton stopButton = findViewById(R.id.button_stop);

        addDisposable(
                RxView.clicks(stopButton)
                        .subscribe(o -> {
                            viewModel.stopMusic();
                        }));

        addDisposable(viewModel.playlist()
                .subscribe(playlist -> {

                    // The loading indicator is hidden on the first non-empty playlist and is not
                    // shown again by this code.
                    if (playlist.titles.size() > 0) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // The bounds checks keep titles.get within range. With 3 titles, index 2 and
                    // duration 5, the title is shown; index -1, index 3 or duration 0 clears the
                    // title and hides the controls.
                    if (playlist.titles.size() > 0 && playlist.selectedSong.index > -1 && playlist.selectedSong.index < playlist.titles.size() && playlist.selectedSong.duration > 0) {
                        trackTitleView.setText(playlist.titles.get(playlist.selectedSong.index));
                        controlsView.setVisibility(View.VISIBLE);
                    } else {
                        trackTitleView.setText("");
                        controlsView.setVisibility(View.GONE);
                    }
                    // The adapter receives every playlist, whether or not the controls are shown.
                    adapter.takeData(playlist);
                }));

        SeekBar seekbar = findViewById(R.id.seekbar_volume);

        PublishSubject<Integer> volumeSeekBarProgress = PublishSubject.create();
        PublishSubject<Boolean> volumeSeekBarStop = PublishSubject.create();

        addDisposable(
                RxSeekBar.changeEvents(seekbar)
                        .subscribe(event -> {
                            if (event instanceof SeekBarProgressChangeEvent) {
                                volumeSeekBarProgress.onNext(((SeekBarProgressChangeEvent) event).progress());
                            }

                            if (event instanceof SeekBarStopChangeEvent) {
                                volumeSeekBarStop.onNext(true);
                            }
                        }));

        // Volume is sent only on release, using the last position seen, with no offset.
        // setProgress calls from the volume stream produce no release, so they do not write back.
        addDisposable(
                volumeSeekBarStop.withLatestFrom(volumeSeekBarProgress, (s, p) -> p)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(seek -> {
                            viewModel.updateVolume(seek);
                        }));

        addDisposable(
                viewModel.volume()
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(volume -> {
                            Timber.d("received volume: %s", volume);

                            return volume;
                        })
                        .subscribe(volume -> {
                            seekbar.setProgress(volume);
                        }));

        Button button5m = findViewById(R.id.button_5m);
        Button button15m = findViewById(R.id.button_15m);
        Button button30m = findViewById(R.id.button_30m);
        ImageButton buttonLoop = findViewById(R.id.button_loop);

        addDisposable(
                RxView.clicks(button5m)
                        .subscribe(o -> {
                            viewModel.duration(5);
                        }));

        addDisposable(
                RxView.clicks(button15m)
                        .subscribe(o -> {
                            viewModel.duration(15);
                        }));

        addDisposable(
                RxView.clicks(button30m)
                        .subscribe(o -> {
                            viewModel.duration(30);
                        }));

        // 0xFF means loop without a time limit
        addDisposable(
                RxView.clicks(buttonLoop)
                        .subscribe(o -> {
                            viewModel.duration(0xFF);
                        }));

        addDisposable(viewModel.duration()
                .subscribe(duration -> {
                    // All four duration controls are reset to the unselected look first, then the
                    // one matching the value is highlighted. A value of 15 colours only button15m;
                    // a value outside the four cases leaves all of them unselected.
                    button5m.setTextColor(ContextCompat.getColor(this, R.color.white4));
                    button15m.setTextColor(ContextCompat.getColor(this, R.color.white4));
                    button30m.setTextColor(ContextCompat.getColor(this, R.color.white4));
                    buttonLoop.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.playlist_loop));

                    switch (duration) {
                        case 5:
                            button5m.setTextColor(ContextCompat.getColor(this, R.color.blue2));
                            break;
                        case 15:
                            button15m.setTextColor(ContextCompat.getColor(this, R.color.blue2));
                            break;
                        case 30:
                            button30m.setTextColor(ContextCompat.getColor(this, R.color.blue2));
                            break;
                        case 0xFF:
                            buttonLoop.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.playlist_loop_on));
                            break;
                    }
                }));

        ImageButton previousButton = findViewById(R.id.button_previous);

        addDisposable(
                RxView.clicks(previousButton)
                        .subscribe(o -> {
                            viewModel.previous();
                        }));

        ImageButton nextButton = findViewById(R.id.button_next);

        addDisposable(
                RxView.clicks(nextButton)
                        .subscribe(o -> {
                            viewModel.next();
                        }));
    }

    /**
     * onResume and onPause only defer to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view model is created by this activity, so the activity ends it here, before the
        // superclass teardown.
        viewModel.onDestroy();

        super.onDestroy();
    }
}
