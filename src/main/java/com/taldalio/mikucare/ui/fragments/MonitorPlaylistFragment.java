/*
 * Shows the music playlist with stop and close buttons and a volume seek bar, wiring each to the
 * view model. The playlist stream fills the adapter and hides the loading spinner once titles
 * arrive. Seek bar events are collapsed so the volume is sent only when the user releases the
 * thumb, and the view model's volume stream moves the bar. onResume and onPause report visibility
 * to the view model, and onDestroy releases it.
 */
package com.taldalio.mikucare.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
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

public class MonitorPlaylistFragment extends MikuFragment {
    private MonitorPlaylistViewModel viewModel;

    public static MonitorPlaylistFragment newInstance() {
        Bundle args = new Bundle();
        MonitorPlaylistFragment fragment = new MonitorPlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new MonitorPlaylistViewModel(application());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_playlist, container, false);

        RecyclerView playlist = view.findViewById(R.id.recycler_music);
        playlist.setHasFixedSize(true);

        final PlaylistAdapter playlistAdapter = new PlaylistAdapter(viewModel);
        playlist.setAdapter(playlistAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(playlist.getContext());
        playlist.setLayoutManager(llm);
        // Separators between music items
        int[] types = {R.layout.viewholder_music};
        // Only rows built from the viewholder_music layout get separators.
        SeparatorItemDecoration separatorDecoration = new SeparatorItemDecoration(playlist.getContext(), types);
        playlist.addItemDecoration(separatorDecoration);

        ProgressBar progressBar = view.findViewById(R.id.progress);

        addDisposable(RxView.clicks((Button) view.findViewById(R.id.button_stop))
                .subscribe(o -> viewModel.stopMusic()));

        addDisposable(RxView.clicks((ImageButton) view.findViewById(R.id.button_close))
                .subscribe(o -> viewModel.close()));

        // The spinner is hidden on the first non-empty playlist and never shown again here. An
        // empty list leaves it spinning but is still passed to the adapter.
        addDisposable(viewModel.playlist().subscribe(strings -> {
            if (strings.titles.size() > 0) {
                progressBar.setVisibility(View.GONE);
            }
            playlistAdapter.takeData(strings);
        }));

        SeekBar seekBar = view.findViewById(R.id.seekbar_volume);

        // progress carries each thumb position and stop marks the end of a drag. Together they
        // turn many per-step events into one value per drag.
        PublishSubject<Integer> progress = PublishSubject.create();
        PublishSubject<Boolean> stop = PublishSubject.create();
        addDisposable(RxSeekBar.changeEvents(seekBar)
                .subscribe(value -> {
                    if (value instanceof SeekBarProgressChangeEvent) {
                        progress.onNext(((SeekBarProgressChangeEvent) value).progress());
                    }
                    if (value instanceof SeekBarStopChangeEvent) {
                        stop.onNext(true);
                    }
                }));
        // Emits the latest progress only when a stop event arrives, and a stop before any progress
        // value is dropped. Example: dragging 30, 45, 60 and releasing sends 60 once.
        addDisposable(stop.withLatestFrom(progress, (x, z) -> z)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(viewModel::updateVolume));

        // setProgress here also raises a progress change event. That event only updates the value
        // held in progress, and nothing reaches updateVolume until the user next releases the
        // thumb.
        addDisposable(viewModel.volume()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(seekBar::setProgress));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setVisible is true only between onResume and onPause.
        viewModel.setVisible(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        viewModel.setVisible(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
