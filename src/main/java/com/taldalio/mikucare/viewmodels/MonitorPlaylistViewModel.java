/*
 * Drives a music player panel by keeping the current Playlist in playlistSubject and sending play,
 * stop and volume commands to the peer connection client. Song clicks, stop, next, previous and
 * duration changes are each combined with the current playlist into a candidate Playlist on the
 * local onPlaySongSubject. That stream both triggers playMusic or stopMusic and is written back to
 * playlistSubject. The client also pushes its own playlist and volume into these subjects, and
 * every client call is skipped while the client is null.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.Playlist;
import com.taldalio.mikucare.models.SelectedSong;
import com.taldalio.mikucare.ui.adapters.PlaylistAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class MonitorPlaylistViewModel extends MikuViewModel implements PlaylistAdapter.Delegate {

    private final BehaviorSubject<Playlist> playlistSubject = BehaviorSubject.create();

    /**
     * Runs from the constructor and again on each connected signal; each run with a client present
     * adds another pair of subscriptions.
     */
    private void observePeerConnection() {
        if (application.peerConnectionClient() != null) {
            application.peerConnectionClient().playlist()
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(p -> {
                        Timber.d("pipe playlist changed: index: %s duration: %s", p.selectedSong.index, p.selectedSong.duration);
                        return p;
                    })
                    .subscribe(playlistSubject);
            application.peerConnectionClient().volume()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(volumeSubject);
        }
    }

    private final PublishSubject<Integer> volumeChanged = PublishSubject.create();
    private final BehaviorSubject<Integer> volumeSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> isVisible = PublishSubject.create();
    /**
     * Duration input from the view; durationSubject carries the selected song's duration back out.
     */
    private final PublishSubject<Integer> durationChangedSubject = PublishSubject.create();
    private final BehaviorSubject<Integer> durationSubject = BehaviorSubject.create();

    public void stopMusic() {
        application.analytics().logEvent("Music_Button_Stop");
        stopMusicSubject.onNext(true);
    }

    public void updateVolume(int v) {
        volumeChanged.onNext(v);
    }

    public void setVisible(boolean visible) {
        isVisible.onNext(visible);
    }

    public void duration(int duration) {
        durationChangedSubject.onNext(duration);
    }

    /**
     * Only marks the playlist inactive in the repository; no stop command is sent to the client.
     */
    public void close() {
        application.analytics().logEvent("Music_Button_Close");
        repository.setPlaylistActive(false);
    }

    public void next() {
        nextSubject.onNext(true);
    }

    public void previous() {
        previousSubject.onNext(true);
    }

    public Observable<Playlist> playlist() {
        return playlistSubject;
    }

    public Observable<Integer> volume() {
        return volumeSubject;
    }

    public Observable<Integer> duration() {
        return durationSubject;
    }

    private final PublishSubject<MusicData> musicDataSubject = PublishSubject.create();
    private final PublishSubject<Boolean> nextSubject = PublishSubject.create();
    private final PublishSubject<Boolean> previousSubject = PublishSubject.create();
    private final PublishSubject<Boolean> stopMusicSubject = PublishSubject.create();

    public MonitorPlaylistViewModel(MikuApplication application) {
        super(application);

        Observable<Device> deviceObservable = repository.currentDevice();

        // Each current-device emission asks the client to report its music and audio status,
        // through two separate subscriptions.
        addDisposable(deviceObservable.subscribe(d -> {
            if (application.peerConnectionClient() != null) {
                application.peerConnectionClient().getMusicStatus();
            }
        }));
        addDisposable(deviceObservable.subscribe(d -> {
            if (application.peerConnectionClient() != null) {
                application.peerConnectionClient().getAudioStatus();
            }
        }));

        // Every source feeding this uses withLatestFrom on playlistSubject, so nothing arrives
        // until a playlist has been received.
        final PublishSubject<Playlist> onPlaySongSubject = PublishSubject.create();
        musicDataSubject.withLatestFrom(playlistSubject, (d, p) -> {
            // A clicked song keeps the current duration, or 5 when that is 0 or less, and is
            // marked PLAYING.
            int duration = p.selectedSong.duration > 0
                    ? p.selectedSong.duration
                    : 5;
            Timber.d("music data changed: duration=%s index=%s", duration, d.index);

            SelectedSong song = new SelectedSong(d.index, duration, d.title, "PLAYING");
            return new Playlist(p.titles, song);
        }).subscribe(onPlaySongSubject);

        // Keeps the titles and replaces the selection with a default SelectedSong.
        stopMusicSubject.withLatestFrom(playlistSubject, (b, p) -> new Playlist(p.titles, new SelectedSong()))
                .subscribe(onPlaySongSubject);

        // Only the duration changes; index, title and state are kept.
        durationChangedSubject.withLatestFrom(playlistSubject, (d, p) -> {
            Timber.d("duration changed: %s", d);
            SelectedSong song = new SelectedSong(p.selectedSong.index, d, p.selectedSong.title, p.selectedSong.state);
            return new Playlist(p.titles, song);
        }).subscribe(onPlaySongSubject);

        // Consecutive selections that compareTo reports equal are skipped, so an unchanged
        // selection is not resent. A selection plays only with an index of 0 or more and a
        // positive duration. The analytics event is logged even when the client is null.
        addDisposable(onPlaySongSubject
                .map(p -> p.selectedSong)
                .distinctUntilChanged((song1, song2) -> song1.compareTo(song2) == 0)
                .filter(s -> s.index > -1 && s.duration > 0)
                .subscribe(s -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("duration", String.valueOf(s.duration));
                    Timber.d("play new index: %s, duration: %s", s.index, s.duration);
                    map.put("songid", String.valueOf(s.index));
                    map.put("songtitle", s.title);
                    application.analytics().logEvent("Music_Button_Play", map);

                    if (application.peerConnectionClient() != null) {
                        application.peerConnectionClient().playMusic(s.index, s.duration);
                    }
                }));

        // The opposite filter stops playback. This subscription comes before the one that forwards
        // onPlaySongSubject into playlistSubject, so the playlist read here is the one from before
        // the current emission. After stopping, a playlist with a default SelectedSong is pushed,
        // and the emission itself follows.
        addDisposable(onPlaySongSubject.map(p -> p.selectedSong)
                .distinctUntilChanged((song1, song2) -> song1.compareTo(song2) == 0)
                .filter(s -> s.index < 0 || s.duration <= 0).withLatestFrom(playlistSubject, (s, p) -> p)
                .subscribe(p -> {
                    Timber.d("stop music");
                    if (application.peerConnectionClient() != null) {
                        application.peerConnectionClient().stopMusic();

                        p = new Playlist(p.titles, new SelectedSong());
                        playlistSubject.onNext(p);
                    }
                }));

        // Sent straight to the client; volumeSubject only reflects what the client reports.
        addDisposable(volumeChanged.subscribe(v -> {
            if (application.peerConnectionClient() != null) {
                application.peerConnectionClient().setVolume(v);
            }
        }));

        nextSubject.withLatestFrom(playlistSubject, (b, p) -> p)
                .map(p -> {
                    // A negative index means no selection, so the playlist passes through
                    // unchanged. Otherwise next wraps: with 3 titles, index 2 becomes 0, and
                    // duration and state carry over.
                    int newIndex = p.selectedSong.index;
                    if (newIndex > -1) {
                        newIndex += 1;
                        if (newIndex > p.titles.size() - 1) {
                            newIndex = 0;
                        }
                        String title = p.titles.get(newIndex);
                        SelectedSong song = new SelectedSong(newIndex, p.selectedSong.duration, title, p.selectedSong.state);
                        return new Playlist(p.titles, song);
                    }
                    return p;
                })
                .subscribe(onPlaySongSubject);

        previousSubject.withLatestFrom(playlistSubject, (b, p) -> p)
                .map(p -> {
                    int newIndex = p.selectedSong.index;
                    // Previous wraps the other way: with 3 titles, index 0 becomes 2.
                    if (newIndex > -1) {
                        newIndex -= 1;
                        if (newIndex < 0) {
                            newIndex = p.titles.size() - 1;
                        }
                        String title = p.titles.get(newIndex);
                        SelectedSong song = new SelectedSong(newIndex, p.selectedSong.duration, title, p.selectedSong.state);
                        return new Playlist(p.titles, song);
                    }
                    return p;
                })
                .subscribe(onPlaySongSubject);

        // Tracks the duration of every playlist, whether it came from the client or from
        // onPlaySongSubject.
        playlistSubject.map(p -> p.selectedSong.duration).subscribe(durationSubject);

        // Subscribed last, so the play and stop chains see each emission before playlistSubject
        // stores it.
        onPlaySongSubject.subscribe(playlistSubject);

        // The client may not exist at construction; each true from serviceConnected attaches to it
        // again.
        addDisposable(repository.serviceConnected()
                .filter(b -> b)
                .subscribe(b -> {
                    Timber.d("1ST CONNECTION: service is connected");
                    observePeerConnection();
                }));

        observePeerConnection();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Delegate callback for a tapped song; it is dropped if no playlist has arrived yet.
     */
    @Override
    public void musicClicked(int index, String title) {
        musicDataSubject.onNext(new MusicData(index, title));
    }

    /**
     * Carries a clicked song's index and title into the play chain.
     */
    private class MusicData {
        public final int index;
        public final String title;

        MusicData(int index, String title) {
            this.index = index;
            this.title = title;
        }
    }

}
