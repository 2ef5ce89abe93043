/*
 * Shows a device's recorded activity clips as a paginated list and a horizontal timeline, with
 * filter and calendar controls, an ExoPlayer that plays the selected clip, and screenshot, star,
 * delete, download and share actions. onCreateView wires the views to an ActivityViewModel scoped
 * to the host activity. User events go to the view model, and its RxJava streams and play-video
 * LiveData drive the adapters, the visibility of views and playback. The player exists only
 * between onStart and onStop, or between onResume and onPause on API 23 and below. Each time it is
 * rebuilt, it restores the saved window and position and any pending seek fraction. Video
 * downloads run off the main thread in DownloadFilesTask, which returns a content URI that is
 * either shared through a chooser or confirmed with a toast.
 */
package com.taldalio.mikucare.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jakewharton.rxbinding2.support.v7.widget.RecyclerViewScrollEvent;
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.utils.ScreenUtils;
import com.taldalio.mikucare.ui.activities.MikuActivity;
import com.taldalio.mikucare.ui.adapters.ActivityFilterAdapter;
import com.taldalio.mikucare.ui.adapters.DeviceActivityAdapter;
import com.taldalio.mikucare.ui.adapters.TimelineActivityAdapter;
import com.taldalio.mikucare.ui.dialogs.DatePickerFragment;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.ui.v2.careplussubscription.CarePlusSubscribeActivity;
import com.taldalio.mikucare.ui.v2.common.view.PayWallView;
import com.taldalio.mikucare.ui.views.SeparatorItemDecoration;
import com.taldalio.mikucare.viewmodels.ActivityViewModel;
import com.taldalio.mikucare.viewmodels.data.PositionOffset;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import timber.log.Timber;

public class ActivityFragment extends MikuFragment {
    /**
     * Bundle keys for the player's window index and position, written in onSaveInstanceState and
     * read back at the top of onCreateView.
     */
    private static final String KEY_START_POSITION = "KEY_START_POSITION";
    private static final String KEY_START_WINDOW = "KEY_START_WINDOW";

    /**
     * Position in milliseconds to resume at within startWindow. It is C.TIME_UNSET until
     * updateStateFromPlayer captures it or a saved bundle restores it.
     */
    private long startPosition = C.TIME_UNSET;
    /**
     * Window index to resume at. While it stays C.INDEX_UNSET, preparePlayer skips the restore
     * seek, so a fresh fragment starts at the media's default position.
     */
    private int startWindow = C.INDEX_UNSET;
    /**
     * Play-when-ready flag taken from the latest play-video event. preparePlayer applies it when
     * media is loaded, and it stays false until an event arrives.
     */
    private boolean autoPlay = false;
    private DefaultDataSourceFactory dataSourceFactory;
    private PlayerView videoView;
    private SimpleExoPlayer player;
    /**
     * URI of the media last handed to the player. A play-video event with an equal URI only seeks,
     * instead of rebuilding the media source.
     */
    private Uri uri = null;
    private View loadingView;
    private View errorView;
    private DefaultTimeBar minimalTimeBar;
    private TextView timePositionTextView;
    private TextView timeDurationTextView;
    /**
     * Horizontal timeline list. It stays null when the layout has no main recycler, a case the 500
     * ms progress loop checks for.
     */
    private RecyclerView timelineRecyclerView;
    private LinearLayoutManager timelineLinearLayoutManager;
    private ActivityViewModel viewModel;
    /**
     * Pending seek stored as a fraction of the clip duration: 0.25 of a 40,000 ms clip means
     * 10,000 ms. It waits until a duration is known. Whichever of the play-video observer,
     * preparePlayer or the READY callback first applies it resets it to C.TIME_UNSET.
     */
    private float seekPosition = C.TIME_UNSET;

    /**
     * Creates the fragment with an empty argument bundle; the fragment reads no arguments from it.
     */
    public static ActivityFragment newInstance() {
        ActivityFragment fragment = new ActivityFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On recreation this restores where playback stood. The values are used once the player is
        // built in onStart or onResume.
        if (savedInstanceState != null) {
            startPosition = savedInstanceState.getLong(KEY_START_POSITION, C.TIME_UNSET);
            startWindow = savedInstanceState.getInt(KEY_START_WINDOW, C.INDEX_UNSET);
        }

        View view = inflater.inflate(R.layout.fragment_activity, container, false);

        ActivityViewModel.Factory vmFactory = new ActivityViewModel.Factory(application());
        // The provider is keyed on the host activity, so the view model and its state outlive this
        // fragment's view and are shared with any other component that asks the same activity for
        // ActivityViewModel.
        viewModel = new ViewModelProvider(requireActivity(), vmFactory).get(ActivityViewModel.class);

        videoView = view.findViewById(R.id.video);
        loadingView = view.findViewById(R.id.view_loading);

        errorView = view.findViewById(R.id.view_error);
        // The error overlay starts hidden. PlayerEventListener shows it on a playback error and
        // hides it again on every state change.
        errorView.setVisibility(View.GONE);

        Context context = getContext();
        // One data source factory is reused for every media source that preparePlayer builds; its
        // user agent is derived from the package name.
        dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, context.getPackageName()));

        View playerControllerMinimalView = view.findViewById(R.id.player_controller_minimal);
        playerControllerMinimalView.setVisibility(View.GONE);
        minimalTimeBar = playerControllerMinimalView.findViewById(R.id.exo_progress_minimal);
        timePositionTextView = playerControllerMinimalView.findViewById(R.id.text_time_position);
        timeDurationTextView = playerControllerMinimalView.findViewById(R.id.text_time_duration);
        // A visibility of 0 equals View.VISIBLE. The compact bar, with its own time bar and
        // labels, shows only while the full controller is hidden, so the two never appear
        // together.
        videoView.setControllerVisibilityListener(visibility -> {
            if (visibility == 0) {
                playerControllerMinimalView.setVisibility(View.GONE);
            } else {
                playerControllerMinimalView.setVisibility(View.VISIBLE);
            }
        });

        DefaultTimeBar timeBar = view.findViewById(R.id.exo_progress);
        // Seeks on scrub start, on every move and on stop, so the frame follows the thumb
        // continuously instead of jumping only on release.
        timeBar.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                player.seekTo(position);
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                player.seekTo(position);
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                player.seekTo(position);
            }
        });

        // Everything inside this block needs the activity list. A layout without R.id.recycler
        // gets only the player, the progress loop and the action buttons set up after the block.
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        if (recyclerView != null) {
            DeviceActivityAdapter adapter = new DeviceActivityAdapter(viewModel);
            recyclerView.setAdapter(adapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new SeparatorItemDecoration(recyclerView.getContext(), R.layout.viewholder_activity));
            recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
            // Endless scrolling: once scroll events pause for 400 ms, this checks whether the end
            // of the list is on screen. With 5 visible children starting at position 15 of 20
            // items, 5 + 15 >= 20, so the next page is requested. Starting at position 10, the sum
            // is 15 and nothing happens.
            addDisposable(RxRecyclerView.scrollEvents(recyclerView)
                    .observeOn(AndroidSchedulers.mainThread())
                    .debounce(400, TimeUnit.MILLISECONDS)
                    .subscribe(scrollEvent -> {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            viewModel.fetchNextPage();
                        }
                    }));

            SwipeRefreshLayout refreshLayout = view.findViewById(R.id.layout_swipe_refresh);
            // Pull-to-refresh only asks the view model to reload. The spinner is stopped when the
            // next activity list arrives in the deviceActivity subscription.
            refreshLayout.setOnRefreshListener(() -> viewModel.pullToRefresh());

            final View timelineView = view.findViewById(R.id.view_timeline);
            final TextView timelineTitleTextView = view.findViewById(R.id.text_timeline_title);
            final TextView timelineSubTitleTextView = view.findViewById(R.id.text_timeline_subtitle);

            // Sets the timeline heading for the current activity. Both dates are truncated to the
            // start of the day, so any time within a day matches. The title is "Today",
            // "Yesterday" or the full weekday name from pattern EEEE in the default locale, and
            // the subtitle is month.day.
            addDisposable(viewModel.currentDeviceActivity()
                    .subscribe(activity -> {
                        Timber.d("device activity changed");
                        DateTime createdAt = activity.createdAt.withTimeAtStartOfDay();
                        DateTime today = new DateTime().withTimeAtStartOfDay();
                        DateTime yesterday = today.minusDays(1);
                        boolean isToday = createdAt.isEqual(today);
                        boolean isYesterday = createdAt.isEqual(yesterday);
                        String date = createdAt.toString(DateTimeFormat.forPattern("MM.dd"));
                        String dateTimeTitle = createdAt.toString(DateTimeFormat.forPattern("EEEE"));
                        if (isToday) {
                            dateTimeTitle = "Today";
                        } else if (isYesterday) {
                            dateTimeTitle = "Yesterday";
                        }
                        timelineTitleTextView.setText(dateTimeTitle);
                        timelineSubTitleTextView.setText(date);
                    }));

            timelineRecyclerView = view.findViewById(R.id.recycler_timeline);

            int offset = ScreenUtils.getScreenWidth(getContext()) / 2;

            // Pads each side by half the screen width, which is 540 px on a 1080 px screen. This
            // lets the first and last items scroll as far as the horizontal center, where
            // selectMiddleItem looks.
            timelineRecyclerView.setPadding(offset, 0, offset, 0);

            TimelineActivityAdapter timelineActivityAdapter = new TimelineActivityAdapter(viewModel);
            // Stable IDs tie each item view to its adapter item ID, so a refresh from takeData
            // rebinds existing views instead of treating every item as new.
            timelineActivityAdapter.setHasStableIds(true);
            timelineRecyclerView.setAdapter(timelineActivityAdapter);

            timelineLinearLayoutManager = new LinearLayoutManager(timelineRecyclerView.getContext());
            timelineLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            // On a horizontal list, reverse layout places position 0 at the right end, and later
            // positions extend to the left.
            timelineLinearLayoutManager.setReverseLayout(true);
            timelineLinearLayoutManager.setStackFromEnd(false);
            timelineRecyclerView.setLayoutManager(timelineLinearLayoutManager);

            // Timeline scroll events are routed through a subject. The subscription below drops
            // the very first event; every later one, without debouncing, recomputes which item
            // sits under the center line.
            PublishSubject<RecyclerViewScrollEvent> scrollEvents = PublishSubject.create();
            RxRecyclerView.scrollEvents(timelineRecyclerView)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(scrollEvents);

            addDisposable(scrollEvents
                    // ignore the first scroll event
                    .skip(1)
                    .subscribe(scrollEvent -> selectMiddleItem()));

            // The same end-of-list check as the main list, applied to the timeline. Both paths
            // call fetchNextPage, so either view can trigger loading the next page.
            addDisposable(RxRecyclerView.scrollEvents(timelineRecyclerView)
                    .observeOn(AndroidSchedulers.mainThread())
                    .debounce(400, TimeUnit.MILLISECONDS)
                    .subscribe(scrollEvent -> {
                        int visibleItemCount = timelineLinearLayoutManager.getChildCount();
                        int totalItemCount = timelineLinearLayoutManager.getItemCount();
                        int firstVisibleItem = timelineLinearLayoutManager.findFirstVisibleItemPosition();
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            viewModel.fetchNextPage();
                        }
                    }));


            final View linesView = view.findViewById(R.id.view_lines);
            final View emptyView = view.findViewById(R.id.view_empty);
            final View emptyVideoView = view.findViewById(R.id.view_empty_video);

            // Each new activity list ends a running refresh and feeds both adapters from the same
            // data, so the list and the timeline show identical items. An empty list swaps in the
            // empty-state views for the timeline lines and the video area.
            addDisposable(viewModel.deviceActivity()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(activities -> {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        Timber.d("TAKE DATA!!!");
                        adapter.takeData(activities);
                        timelineActivityAdapter.takeData(activities);
                        if (activities.deviceActivities.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            linesView.setVisibility(View.GONE);
                            // With no activities there is nothing to play. The player is null
                            // while the fragment is stopped, so it is only stopped if it exists.
                            if (player != null) {
                                player.stop();
                            }
                            emptyVideoView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            linesView.setVisibility(View.VISIBLE);
                            emptyVideoView.setVisibility(View.GONE);
                        }
                    }));

            addDisposable(viewModel.timelinePositionOffset()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(positionOffset -> {
                        // Turns the view model's position and fraction into a scroll. A fraction f
                        // scrolls by (1 - f) × 120 dp. With f = 0.25 at 3 px per dp, height is
                        // 360, scrollOffset is 270, and the item at position is placed at offset
                        // -270 px.
                        float height = ScreenUtils.dpToPx(getContext(), 120);
                        int scrollOffset = (int) ((1 - positionOffset.offset) * height);
                        timelineLinearLayoutManager.scrollToPositionWithOffset(positionOffset.position, -scrollOffset);
                    }));

            // position changed
            addDisposable(viewModel.position().distinctUntilChanged()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(i -> {
                        Timber.d("position changed: %s", i);
                        recyclerView.smoothScrollToPosition(i);
                    }));

            ImageButton timelineButton = view.findViewById(R.id.btn_timeline);
            // The button only toggles the mode. Which view is visible and the button icon always
            // follow what viewModel.timeline() emits.
            addDisposable(RxView.clicks(timelineButton)
                    .subscribe(click -> viewModel.toggleTimeline()));
            // Timeline mode hides the list together with its pull-to-refresh container and shows
            // the timeline; list mode reverses both. The button icon switches with the mode.
            addDisposable(viewModel.timeline().subscribe(isTimelineMode -> {
                if (isTimelineMode) {
                    refreshLayout.setVisibility(View.GONE);
                    timelineView.setVisibility(View.VISIBLE);
                    timelineButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.activity_timeline_view));
                } else {
                    refreshLayout.setVisibility(View.VISIBLE);
                    timelineView.setVisibility(View.GONE);
                    timelineButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.activity_list_view));
                }
            }));

            RecyclerView recyclerFilter = view.findViewById(R.id.recycler_filter);
            ActivityFilterAdapter filterAdapter = new ActivityFilterAdapter(viewModel);
            recyclerFilter.setAdapter(filterAdapter);
            recyclerFilter.setLayoutManager(new LinearLayoutManager(recyclerFilter.getContext()));

            ImageButton btnFilter = view.findViewById(R.id.btn_filter);
            // Like the timeline button, this only toggles; the filter list's visibility and the
            // icon follow viewModel.filter().
            addDisposable(RxView.clicks(btnFilter)
                    .subscribe(click -> {
                        viewModel.toggleFilter();
                    }));

            addDisposable(viewModel.filter().subscribe(isOpen -> {
                if (isOpen) {
                    recyclerFilter.setVisibility(View.VISIBLE);
                    btnFilter.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.activity_filter_selected));
                } else {
                    recyclerFilter.setVisibility(View.GONE);
                    btnFilter.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.activity_filter));
                }
            }));

            // Each emission replaces the filter adapter's whole item list.
            addDisposable(viewModel.activityFilters().subscribe(activityFilterItems -> {
                Timber.d("filter take data");
                filterAdapter.takeData(activityFilterItems);
            }));

            ImageButton calendar = view.findViewById(R.id.btn_calendar);
            addDisposable(RxView.clicks(calendar)
                    .subscribe(click -> viewModel.clickCalendar()));
            // Each calendar request opens a new date picker whose earliest selectable date is
            // numOfDays before now. A separate date subscription is added for each dialog shown.
            addDisposable(viewModel.showCalendar().subscribe(numOfDays -> {
                DatePickerFragment datePickerFragment = new DatePickerFragment()
                        .withMinDate(new DateTime().minusDays(numOfDays));
                addDisposable(datePickerFragment.date()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(date -> {
                            // The picked date is moved to 23:59:59.000 of that day, so moveToDate
                            // receives the last second of the chosen day rather than its start.
                            date = date.withTime(23, 59, 59, 000);
                            viewModel.moveToDate(date);
                        }));
                datePickerFragment.show(getChildFragmentManager(), "datePicker");
            }));

            final TextView emptyTitleTextView = view.findViewById(R.id.text_empty_title);
            final TextView emptyMessageTextView = view.findViewById(R.id.text_empty_message);
            final ImageView emptyImageView = view.findViewById(R.id.image_empty);

            // Chooses the empty-state title, message and image for the current filter type.
            // "Starred" reuses the all-activities image, and any type other than the four named
            // strings falls through to the default texts.
            addDisposable(viewModel.activityType()
                    .subscribe(activityType -> {
                        Timber.d("activity type changed");
                        switch(activityType) {
                            case "Movement":
                                emptyTitleTextView.setText(R.string.activity_empty_movement_title);
                                emptyMessageTextView.setText(R.string.activity_empty_movement_message);
                                emptyImageView.setImageResource(R.drawable.activity_empty_movement);
                                break;
                            case "Sound":
                                emptyTitleTextView.setText(R.string.activity_empty_sound_title);
                                emptyMessageTextView.setText(R.string.activity_empty_sound_message);
                                emptyImageView.setImageResource(R.drawable.activity_empty_sound);
                                break;
                            case "Starred":
                                emptyTitleTextView.setText(R.string.activity_empty_starred_title);
                                emptyMessageTextView.setText(R.string.activity_empty_starred_message);
                                emptyImageView.setImageResource(R.drawable.activity_empty_all);
                                break;
                            case "No Movement":
                                emptyTitleTextView.setText(R.string.activity_empty_no_movement_title);
                                emptyMessageTextView.setText(R.string.activity_empty_no_movement_message);
                                emptyImageView.setImageResource(R.drawable.activity_empty_no_movement);
                                break;
                            default:
                                emptyTitleTextView.setText(R.string.activity_empty_all_title);
                                emptyMessageTextView.setText(R.string.activity_empty_all_message);
                                emptyImageView.setImageResource(R.drawable.activity_empty_all);
                        }
                    }));

            // The has-activity stream is only logged here; no view changes with it.
            addDisposable(viewModel.hasActivity().subscribe(hasActivity -> {
                Timber.d("miku has activity on current date: %s", hasActivity);
            }));

            // On an upgrade request, this starts CarePlusSubscribeActivity and then has the host,
            // cast to MikuActivity, launch its subscription page tagged "activity_upgrade". The
            // cast requires the host to be that class.
            addDisposable(viewModel.startUpgradeActivity().subscribe(__ -> {
                startActivity(new Intent(getActivity(), CarePlusSubscribeActivity.class));
                ((MikuActivity)getActivity()).launchSubscriptionPage("activity_upgrade");
            }));
        }

        // Every 500 ms while the view lives, this refreshes the compact time bar and the mm:ss
        // labels and reports playback progress. A duration that is zero or unknown clears the
        // labels and skips the rest; C.TIME_UNSET is negative.
        addDisposable(Observable.interval(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(i -> {
                    if (player != null) {
                        final long duration = player.getDuration();
                        if (duration <= 0) {
                            timePositionTextView.setText(null);
                            timeDurationTextView.setText(null);
                            return;
                        }
                        final long position = player.getCurrentPosition();
                        // Progress is reported only while the timeline is idle, so the player's
                        // position does not override a drag or fling in progress. Without a
                        // timeline, progress is reported on every tick. A ratio of exactly 0, at
                        // the clip's start, is never reported.
                        if (timelineRecyclerView != null &&
                                timelineRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE &&
                                player != null) {
                            float p = (float)position / duration;
                            if (p > 0) {
                                viewModel.playerPercent(p);
                            }
                        } else {
                            if (timelineRecyclerView == null && player != null) {
                                float p = (float)position / duration;
                                if (p > 0) {
                                    viewModel.playerPercent(p);
                                }
                            }
                        }
                        minimalTimeBar.setPosition(position);
                        minimalTimeBar.setDuration(duration);
                        String formatPosition = "";
                        // Formats mm:ss from whole seconds. 125,400 ms gives 125 s, 125 / 60 =
                        // 2.08 truncates to 2, and 125 % 60 = 5, giving "02:05". %02d pads but
                        // does not cap, so 6,000 s reads "100:00".
                        long positionSeconds = position / 1000;
                        float min = (float)positionSeconds / 60.f;
                        formatPosition += String.format(Locale.getDefault(), "%02d", (int)min);
                        formatPosition += ":";
                        formatPosition += String.format(Locale.getDefault(), "%02d", (int)(positionSeconds % 60f));
                        timePositionTextView.setText(formatPosition);
                        // The duration label uses the same arithmetic as the position label. A
                        // 40,000 ms clip reads "00:40".
                        long durationSeconds = duration / 1000;
                        min = (float)durationSeconds / 60.f;
                        String formatDuration = String.format(Locale.getDefault(), "%02d", (int)min);
                        formatDuration += ":";
                        formatDuration += String.format(Locale.getDefault(), "%02d", (int)(durationSeconds % 60f));
                        timeDurationTextView.setText(formatDuration);
                    }
                })
        );

        // Play-video events carry a URL, a target fraction and an autoplay flag, and the observer
        // stops with the view's lifecycle. For the URL already loaded, it seeks at once if the
        // duration is known, otherwise it leaves the fraction for the READY callback. For a new
        // URL, it replaces uri and rebuilds the source. The autoplay flag takes effect only when
        // media is prepared.
        viewModel.getPlayVideoLiveData().observe(getViewLifecycleOwner(), playVideo -> {
            Timber.d("----- PLAY VIDEO -----");
            if (playVideo != null) {
                Timber.d("position: %s, url: %s, autoPlay: %s", playVideo.position, playVideo.url, playVideo.autoPlay);
                seekPosition = playVideo.position;
                autoPlay = playVideo.autoPlay;
                Uri newUri = Uri.parse(playVideo.url);
                if (uri != null && uri.equals(newUri)) {
                    if (player != null) {
                        final long duration = player.getDuration();
                        if (duration > 0) {
                            long msec = (long) (seekPosition * (float) duration);
                            player.seekTo(msec);
                            seekPosition = C.TIME_UNSET;
                        }
                    }
                } else {
                    uri = newUri;
                    // If the player is currently released this does nothing, but uri is kept, so
                    // initPlayer prepares the new clip when the player is rebuilt.
                    preparePlayer();
                }
            }
        });

        final TextView videoTextView = view.findViewById(R.id.text_video);

        addDisposable(viewModel.videoDescription().subscribe(description -> {
            Timber.d("set description");
            videoTextView.setText(description);
        }));

        ImageButton btnDelete = view.findViewById(R.id.btn_trash);
        // Delete and star clicks are forwarded as-is; the star icon follows isSaved, not the
        // click.
        addDisposable(RxView.clicks(btnDelete).subscribe(click -> viewModel.clickDelete()));

        ImageButton btnStar = view.findViewById(R.id.btn_star);
        addDisposable(RxView.clicks(btnStar).subscribe(click -> viewModel.clickStar()));
        addDisposable(viewModel.isSaved().subscribe(isSaved -> {
            if (isSaved) {
                btnStar.setImageResource(R.drawable.activity_starred_on);
            } else {
                btnStar.setImageResource(R.drawable.activity_star);
            }
        }));

        ImageButton btnShare = view.findViewById(R.id.btn_share);
        // Share and download first pass the storage-permission check. The view model then emits a
        // URL on shareVideo or downloadVideo, which starts a DownloadFilesTask in the matching
        // mode.
        addDisposable(RxView.clicks(btnShare).subscribe(click -> checkWriteExternalStoragePermissionsVideo(true)));
        addDisposable(viewModel.shareVideo().map(videoUrl -> videoUrl.videoUrl).subscribe(this::shareVideo));

        ImageButton btnDownload = view.findViewById(R.id.btn_download);
        addDisposable(RxView.clicks(btnDownload).subscribe(click -> checkWriteExternalStoragePermissionsVideo(false)));
        addDisposable(viewModel.downloadVideo().map(videoUrl -> videoUrl.videoUrl).subscribe(this::downloadVideo));

        ImageButton btnScreenshot = view.findViewById(R.id.btn_screenshot);
        // The screenshot is gated by the same permission check below API 29, using request code 3.
        addDisposable(RxView.clicks(btnScreenshot).subscribe(click -> checkWriteExternalStoragePermissions()));

        ImageButton btnZoom = view.findViewById(R.id.btn_zoom);
        // The zoom target is fixed from the orientation at view creation: landscape asks for
        // portrait, and any other orientation asks for landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Timber.d("autoplay orientation = landscape");
            addDisposable(RxView.clicks(btnZoom).subscribe(click -> viewModel.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)));
        } else {
            Timber.d("autoplay orientation = portrait");
            addDisposable(RxView.clicks(btnZoom).subscribe(click -> viewModel.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)));
        }

        final ComposeView payWallView = view.findViewById(R.id.paywall);
        // The pay wall's callback opens the subscription page tagged "activity". The callback must
        // return a value, so it returns null.
        PayWallView.INSTANCE.setupPayWall(payWallView, "Recorded Video Activities are \navailable with Miku Membership ", () -> {
            ((MikuActivity) requireActivity()).launchSubscriptionPage("activity");
            return null;
        });

        // The pay wall overlay's visibility follows the view model on the main thread.
        addDisposable(viewModel.showPaywall()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(showPayWall -> payWallView.setVisibility(showPayWall ? View.VISIBLE : View.GONE)));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 23 and below the player is built here. On newer APIs onStart builds it, and this
        // also rebuilds it if it is still missing; initPlayer does nothing when a player exists.
        if (Util.SDK_INT <= 23 || player == null) {
            initPlayer();
        }
        viewModel.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 24 an activity can stay visible in multi-window mode without being resumed, so
        // there the player lives from start to stop rather than from resume to pause.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Captures the running player's position first, so the bundle holds current values rather
        // than those from the last release. It also pushes play-when-ready to the view model.
        updateStateFromPlayer();
        outState.putLong(KEY_START_POSITION, startPosition);
        outState.putInt(KEY_START_WINDOW, startWindow);
        Timber.d("on save instance state autoplay: %s", autoPlay);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the view model is told first, and on API 23 and below the player is
        // released here.
        viewModel.onPause();
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart: on newer APIs the player is released here, saving its state first.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes match those sent by the request helpers: 3 for a screenshot, 9 for a
        // download and 10 for a share. A denial, or an empty result from an interrupted request,
        // does nothing.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("screenshot storage permission granted");
                takeScreenshot();
            }
        } else if (requestCode == 9) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("download video storage permission granted");
                viewModel.clickDownload();
            }
        } else if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("share video storage permission granted");
                viewModel.clickShare();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only forwards the new orientation to the view model; the view is not rebuilt here.
        viewModel.changeOrientation(newConfig.orientation);
    }

    /**
     * Builds the player only when none exists and the fragment is attached, so a non-null context
     * is available. It attaches the listener and the view, then prepares whatever uri is already
     * known.
     */
    private void initPlayer() {

        Context context = getContext();
        if (player == null && context != null) {
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(new PlayerEventListener());
            videoView.setPlayer(player);
            videoView.requestFocus();
            preparePlayer();
        }
    }

    /**
     * Loads uri as a progressive source and needs both a player and a uri. After prepare, it
     * restores a window and position saved by an earlier release. The pending fraction is applied
     * only if a duration is already known. Right after prepare the duration is usually
     * C.TIME_UNSET, so the seek normally waits for READY.
     */
    private void preparePlayer() {
        if (player != null && uri != null) {
            Timber.d("set play when ready autoplay: %s", autoPlay);
            player.setPlayWhenReady(autoPlay);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            player.setMediaSource(mediaSource);
            player.prepare();
            if (startWindow != C.INDEX_UNSET) {
                player.seekTo(startWindow, startPosition);
            }
            if (seekPosition != C.TIME_UNSET) {
                final long duration = player.getDuration();
                if (duration > 0) {
                    long msec = (long)(seekPosition * (float)duration);
                    Timber.d("PREPARE seek to: %s", msec);
                    player.seekTo(msec);
                    seekPosition = C.TIME_UNSET;
                }
            }
        }
    }

    /**
     * Records the position, clamped to at least 0, and the window index. It also reports
     * play-when-ready to the view model, so a rebuilt player can resume in the same state.
     */
    private void updateStateFromPlayer() {
        if (player != null) {
            startPosition = Math.max(0, player.getCurrentPosition());
            startWindow = player.getCurrentWindowIndex();
            viewModel.autoPlay(player.getPlayWhenReady());
            Timber.d("set autoplay from player state: %s", player.getPlayWhenReady());
        }
    }

    /**
     * Saves state before release. Nulling the field lets initPlayer build a fresh player, and
     * makes the null checks elsewhere skip playback work in the meantime.
     */
    private void releasePlayer() {
        if (player != null) {
            updateStateFromPlayer();
            player.release();
            player = null;
        }
    }

    /**
     * Turns player state changes into clip sequencing, deferred seeks and the loading and error
     * overlays.
     */
    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlaybackStateChanged(int state) {
            Timber.d("player state changed to %s", state);
            // When a clip ends, the view model is asked for the next one. Its next play-video
            // event then loads that clip.
            if (state == ExoPlayer.STATE_ENDED) {
                Timber.d("======== play next video");
                viewModel.playNextVideo();
            } else if (state == ExoPlayer.STATE_READY) {
                Timber.d("Player state is ready");
                // Once READY, the duration is known, so the deferred fraction is applied: 0.5 of a
                // 30,000 ms clip seeks to 15,000 ms. The fraction is reset before seeking, so the
                // READY that follows the seek does not seek again.
                if (seekPosition != C.TIME_UNSET) {
                    if (player != null) {
                        long msec = (long)(seekPosition * (float)player.getDuration());
                        seekPosition = C.TIME_UNSET;
                        Timber.d("player seek to %s", msec);
                        player.seekTo(msec);
                    }
                }
            }
            // The loading overlay shows only in IDLE, that is before prepare, after stop or after
            // an error. It stays hidden while buffering.
            if (state == ExoPlayer.STATE_IDLE) {
                Timber.d("player state is idle");
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
            if (state == ExoPlayer.STATE_BUFFERING) {
                Timber.d("player state is buffering");
            }
            // Any state change clears the error overlay; only onPlayerError brings it back.
            errorView.setVisibility(View.GONE);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // A playback error replaces the loading overlay with the error overlay.
            errorView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onTracksChanged(TrackGroupArray tracksGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }
    }

    /**
     * Finds the child whose decorated span contains the center line, left edge exclusive and right
     * edge inclusive. It reports that child's layout position and the share of its width lying
     * right of the center. A child spanning 500 to 740 with center 540 gives offset 200, width 240
     * and fraction 200/240 ≈ 0.83. If no child covers the center, nothing is sent. Otherwise
     * autoplay is set before the scroll request.
     */
    private void selectMiddleItem() {
        int centerX = getRecyclerViewCenterX();
        int count = timelineRecyclerView.getChildCount();
        int position = -1;
        int offset = 0;
        int width = 0;
        for (int i = 0; i < count; i++) {
            View view = timelineRecyclerView.getChildAt(i);
            if (centerX > timelineLinearLayoutManager.getDecoratedLeft(view) &&
                    centerX <= timelineLinearLayoutManager.getDecoratedRight(view)) {
                position = timelineRecyclerView.getChildLayoutPosition(view);
                offset = timelineLinearLayoutManager.getDecoratedRight(view) - centerX;
                width = timelineLinearLayoutManager.getDecoratedRight(view) - timelineLinearLayoutManager.getDecoratedLeft(view);
                break;
            }
        }
        Timber.d("seek position: %s offset: %s", position, offset);
        if (position >= 0) {
            PositionOffset po = new PositionOffset(position, (float)( offset) / width);
            Timber.d("view model should scroll to %s", po);
            viewModel.autoPlay(true);
            Timber.d("seek, set autoplay to %s", autoPlay);
            viewModel.scrollTo(po);
        }
    }

    /**
     * Horizontal midpoint of the timeline in its parent's coordinates. Left 0 and right 1080 give
     * 540; left 100 and right 1180 give 640.
     */
    private int getRecyclerViewCenterX() {
        int recyclerCenterX = (timelineRecyclerView.getRight() - timelineRecyclerView.getLeft()) / 2 + timelineRecyclerView.getLeft();
        return recyclerCenterX;
    }

    /**
     * From API 29 the screenshot goes through MediaStore with a relative path, which needs no
     * write permission, so it is taken right away. Below that, WRITE_EXTERNAL_STORAGE must already
     * be granted. Otherwise it is requested, after an explanatory dialog when Android advises a
     * rationale, and code 3 in onRequestPermissionsResult takes the shot. Without an attached
     * activity nothing happens.
     */
    private void checkWriteExternalStoragePermissions() {
        if (Build.VERSION.SDK_INT >= 29) {
            takeScreenshot();
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        MikuDialogFragment dialogFragment = new MikuDialogFragment()
                                .setMessage("MIKU requires the ability to write to your external storage to save a screenshot.");
                        addDisposable(dialogFragment.buttonClicked().subscribe(aVoid -> {
                            requestWriteExternalStoragePermissions();
                        }));
                        dialogFragment.show(getChildFragmentManager(), "PermissionDialog");
                    } else {
                        // No explanation needed, we can request the permission.
                        requestWriteExternalStoragePermissions();
                    }
                } else {
                    takeScreenshot();
                }
            }
        }
    }

    /**
     * Same gate for the video actions. shouldShare picks clickShare or clickDownload, and across
     * the permission round trip the choice is carried by the request code, 10 or 9.
     */
    private void checkWriteExternalStoragePermissionsVideo(boolean shouldShare) {
        if (Build.VERSION.SDK_INT >= 29) {
            if (shouldShare) {
                viewModel.clickShare();
            } else {
                viewModel.clickDownload();
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        MikuDialogFragment dialogFragment = new MikuDialogFragment()
                                .setMessage("MIKU requires the ability to write to your external storage to download a video.");
                        addDisposable(dialogFragment.buttonClicked().subscribe(aVoid -> {
                            requestWriteExternalStoragePermissionsVideo(shouldShare);
                        }));
                        dialogFragment.show(getChildFragmentManager(), "PermissionDialog");
                    } else {
                        // No explanation needed, we can request the permission.
                        requestWriteExternalStoragePermissionsVideo(shouldShare);
                    }
                } else {
                    if (shouldShare) {
                        viewModel.clickShare();
                    } else {
                        viewModel.clickDownload();
                    }
                }
            }
        }
    }

    /**
     * Request code 3 identifies a screenshot request in onRequestPermissionsResult.
     */
    private void requestWriteExternalStoragePermissions() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    /**
     * The request code encodes the action: 10 resumes a share and 9 resumes a download once the
     * permission is granted.
     */
    private void requestWriteExternalStoragePermissionsVideo(boolean shouldShare) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (shouldShare) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
            }
        }
    }

    /**
     * Grabs the current frame from the player's surface view, which the cast requires to be a
     * TextureView. A null surface or a detached fragment does nothing.
     */
    private void takeScreenshot() {
        Activity activity = getActivity();
        if (activity != null) {
            TextureView textureView = (TextureView) videoView.getVideoSurfaceView();
            if (textureView != null) {
                Bitmap bitmap = textureView.getBitmap();
                // The title includes a timestamp down to the second, so shots taken in different
                // seconds get distinct names.
                String title = "Screenshot " + new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                String savedImageURL;
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentResolver resolver = activity.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    // Saves the frame as a full-quality JPEG into a subfolder of the shared
                    // Pictures directory.
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES +
                            File.separator + "Miku");
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    try {
                        OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        Objects.requireNonNull(fos);
                        Toast.makeText(activity, "Saved screenshot", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(activity, "Could not save screenshot", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Before API 29 the legacy insertImage call writes the bitmap and returns its
                    // URL as a string, or null on failure.
                    savedImageURL = MediaStore.Images.Media.insertImage(
                            activity.getContentResolver(),
                            bitmap,
                            title,
                            "Miku");
                    if (savedImageURL != null) {
                        Uri savedImageURI = Uri.parse(savedImageURL);
                        Timber.d("saved image to %s", savedImageURI.toString());
                        Toast.makeText(activity, "Saved screenshot", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "Could not save screenshot", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Starts a background download in save mode; its result produces a toast. A null URL is only
     * logged.
     */
    private void downloadVideo(@Nullable String url) {
        if (url != null) {
            Timber.d("download video at url: %s", url);
            DownloadFilesTask task = new DownloadFilesTask(this, false);
            task.execute(url);
        } else {
            Timber.e("no url for download video");
        }
    }

    /**
     * Same download, but in share mode, so the resulting URI opens a share chooser. A null URL is
     * only logged.
     */
    private void shareVideo(@Nullable String url) {
        if (url != null) {
            Timber.d("share video url: %s", url);
            DownloadFilesTask task = new DownloadFilesTask(this, true);
            task.execute(url);
        } else {
            Timber.e("no url for share video");
        }
    }

    private void startShareIntent(Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.activity_share)));
    }

    /**
     * Downloads each URL on a background thread, saves it as a video in shared storage and returns
     * one URI per input, or null where that file failed. The fragment is held only weakly, so a
     * running download does not keep a destroyed fragment alive. share selects a chooser or a
     * toast in onPostExecute.
     */
    private static class DownloadFilesTask extends AsyncTask<String, Integer, Uri[]> {
        private final WeakReference<ActivityFragment> activityReference;
        private final boolean share;

        DownloadFilesTask(ActivityFragment activityFragment, boolean share) {
            activityReference = new WeakReference<>(activityFragment);
            this.share = share;
        }

        /**
         * Returns the application context, which can be used after the fragment goes away. It is
         * null when the fragment has been collected or is no longer added.
         */
        @Nullable
        private Context applicationContextOrNull() {
            ActivityFragment fragment = activityReference.get();
            Context context = fragment != null && fragment.isAdded() ? fragment.getContext() : null;
            return context != null ? context.getApplicationContext() : null;
        }

        @Override
        protected Uri[] doInBackground(String... urls) {
            // Without a context at the start, nothing is downloaded and an empty array is
            // returned, which onPostExecute ignores.
            Context appContext = applicationContextOrNull();
            if (appContext != null) {
                Uri[] result = new Uri[urls.length];
                int count = urls.length;
                for (int i = 0; i < count; i++) {
                    InputStream input = null;
                    try {
                        String url = urls[i];
                        Timber.d("getting file at url: %s", url);
                        URL fileUrl = new URL(url);
                        Timber.d("created file url");
                        // The connection goes through Firebase Performance's URL wrapper, with a
                        // 10 KB read buffer.
                        input = new BufferedInputStream(FirebasePerfUrlConnection.openStream(fileUrl), 10 * 1024);
                        Timber.d("created input stream");
                        Uri parsed = Uri.parse(url);
                        // The saved file name is the last path segment of the URL; a query string
                        // is not part of that segment.
                        String filename = parsed.getLastPathSegment();
                        // From API 29 this creates a MediaStore entry under a subfolder of Movies,
                        // typed as MP4, copies the stream in 1 KB chunks and returns the entry's
                        // content URI.
                        if (Build.VERSION.SDK_INT >= 29) {
                            ContentResolver resolver = appContext.getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES +
                                    File.separator + "Miku");
                            Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                            OutputStream out = resolver.openOutputStream(Objects.requireNonNull(videoUri));

                            byte[] data = new byte[1024];
                            int size;
                            while ((size = input.read(data)) != -1) {
                                Timber.d("reading data size: %s", size);
                                out.write(data, 0, size);
                                Timber.d("writing to buffer");
                            }
                            out.close();
                            Objects.requireNonNull(out);
                            result[i] = videoUri;
                        } else {
                            // Older APIs write into the public Movies directory, inside a
                            // subfolder when it exists or can be created, and otherwise directly
                            // in Movies.
                            File moviesDirectory;
                            moviesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                            File mikuDir = new File(moviesDirectory, "Miku");
                            if (mikuDir.exists() || mikuDir.mkdirs()) {
                                moviesDirectory = mikuDir;
                            }

                            // A URL with no path segment has no name, so nothing is written and
                            // its slot stays null.
                            if (filename != null) {
                                File videoFile = new File(moviesDirectory, filename);
                                Timber.d("saving to temporary file at %s", videoFile.getAbsolutePath());
                                FileOutputStream output = new FileOutputStream(videoFile);
                                Timber.d("created output stream");

                                byte[] data = new byte[1024];
                                int size;
                                while ((size = input.read(data)) != -1) {
                                    Timber.d("reading data size: %s", size);
                                    output.write(data, 0, size);
                                    Timber.d("writing to buffer");
                                }
                                output.close();
                                Timber.d("closed output stream");
                                Context context = activityReference.get().getContext();
                                if (context != null) {
                                    // A content URI of the file provider: a file URI handed to
                                    // another app throws from Android 7 on.
                                    result[i] = FileProvider.getUriForFile(context, "com.taldalio.mikucare.fileprovider", videoFile);
                                    Timber.d("send scan download video broadcast");
                                    Uri filePathUri = Uri.fromFile(videoFile);
                                    // Asks the media scanner to index the new file so that it
                                    // appears in media libraries.
                                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, filePathUri));
                                } else {
                                    Timber.e("could not send download video broadcast, no context");
                                }
                            } else {
                                Timber.e("download video file name is null");
                            }
                        }
                    } catch (IOException e) {
                        // An IOException affects only the current URL. It is logged, its slot
                        // stays null, and the loop moves on to the next URL.
                        e.printStackTrace();
                        Timber.e("could not download video: %s", e.getLocalizedMessage());
                    }
                    // Progress is published before counting the current file, so 4 URLs report 0,
                    // 25, 50 and 75.
                    publishProgress((int) (((float) i / count) * 100));
                    // Cancellation is checked only between files; the results gathered so far are
                    // still returned.
                    if (isCancelled()) {
                        Timber.d("cancel download video");
                        break;
                    }
                }
                return result;
            }
            return new Uri[0];
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs on the main thread and looks only at the first URI. A failed first download, which
         * leaves null, gives no feedback. It stops silently if the fragment is gone, shares in
         * share mode, and otherwise shows a toast.
         */
        protected void onPostExecute(Uri... result) {
            if (result.length > 0) {
                Uri uri = result[0];
                if (uri != null) {
                    Timber.d("saved video file to %s", uri.toString());
                    ActivityFragment fragment = activityReference.get();
                    if (fragment == null || !fragment.isAdded()) {
                        return;
                    }

                    if (share) {
                        Timber.d("start share intent");
                        fragment.startShareIntent(uri);
                    } else {
                        Context context = fragment.getContext();
                        if (context != null) {
                            Toast.makeText(context, "Downloaded video", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }
}
