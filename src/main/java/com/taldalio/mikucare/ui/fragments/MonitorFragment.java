/*
 * Shows a live video feed from a monitor device with status overlays, temperature and humidity
 * readouts, controls for audio, microphone, screenshots and zoom, and a swappable information
 * panel. onCreateView binds the views and subscribes to MonitorViewModel streams, turning each
 * emission into visibility, icon, text or child-fragment changes on the main thread, while button
 * clicks flow back into the view model. The lifecycle callbacks forward onResume, onPause and
 * onDestroy to the view model, and the shouldDisconnect flag lets a trip to the playlist screen
 * skip the pause call. Runtime permission requests for recording audio and for writing storage use
 * request codes 2 and 3, and onRequestPermissionsResult routes the answers back.
 */
package com.taldalio.mikucare.ui.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.pipe.TextureViewRenderer;
import com.taldalio.mikucare.ui.activities.InfocenterActivity;
import com.taldalio.mikucare.ui.activities.PlaylistActivity;
import com.taldalio.mikucare.ui.dialogs.BackgroundAudioDialogFragment;
import com.taldalio.mikucare.ui.dialogs.ForegroundAudioDialogFragment;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.ui.dialogs.NoAudioDialogFragment;
import com.taldalio.mikucare.ui.views.ZoomableViewGroup;
import com.taldalio.mikucare.viewmodels.MonitorViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.OutputStream;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

/**
 * The view fields below stay null until onCreateView assigns them, so the subscribers and helper
 * methods that touch them depend on running after view creation. The exceptions are menu and
 * infocenterTextView, which are set only in onCreateOptionsMenu.
 */
public class MonitorFragment extends MikuFragment {

    /**
     * Main-looper handler built in onCreate. It stays null when no context was available then, and
     * runOnUiThread then silently drops its runnable.
     */
    private Handler handler;
    /**
     * Menu kept from onCreateOptionsMenu so that updateMenu can change the infocenter item after
     * the menu exists; it is null before that.
     */
    private Menu menu;
    private MonitorViewModel viewModel;
    private TextureViewRenderer remoteVideoView;
    private TextView temperatureTextView;
    private TextView humidityTextView;
    private ImageButton muteButton;
    private ImageButton micButton;
    private ImageButton moreButton;
    private DonutProgress micProgress;
    private View humidityView;
    private View temperatureView;
    private View initializingView;
    private View videoControlsView;
    private View audioControlsView;
    private View standbyView;
    private ImageView noVideoImageView;
    private TextView noVideoTextView;
    private TextView liveTextView;
    private View noVideoView;
    private TextView infocenterTextView;
    private View liveView;
    private View updateView;
    private View noMicrophoneView;
    private View loadingTopView;
    private View loadingBottomView;
    private View loadingControlsView;
    private View otaView;

    // child fragments
    private final MonitorBreathingFragment breathingFragment = MonitorBreathingFragment.newInstance();
    private final MonitorMovementFragment movementFragment = MonitorMovementFragment.newInstance();
    private final MonitorNoMovementFragment noMovementFragment = MonitorNoMovementFragment.newInstance();
    private final MonitorNoVitalsFragment noVitalsFragment = MonitorNoVitalsFragment.newInstance();
    private final MonitorOfflineFragment offlineFragment = MonitorOfflineFragment.newInstance(false);
    private final MonitorOfflineFragment standbyFragment = MonitorOfflineFragment.newInstance(true);
    private final MonitorUpdateFragment updateFragment = MonitorUpdateFragment.newInstance();
    private final MonitorAwayFragment awayFragment = MonitorAwayFragment.newInstance();
    private final MonitorVitalsLockedFragment vitalsLockedFragment = MonitorVitalsLockedFragment.newInstance();

    /**
     * Last value from showInfocenter(). It is kept so onCreateOptionsMenu can apply it when the
     * menu is built after the stream has already emitted.
     */
    private boolean showInfocenter;
    /**
     * While true, onPause forwards to viewModel.onPause. startPlaylistActivity clears it so that
     * navigation leaves the view model running, and every onResume sets it back to true.
     */
    private boolean shouldDisconnect = true;
    /**
     * Both toggle flags are read from the arguments in onResume and reset at the end of that same
     * call, so each can trigger its info dialog at most once per set of arguments.
     */
    private boolean toggleOnBackgroundAudio = false;
    private boolean toggleOffBackgroundAudio = false;

    /**
     * Attaches an empty Bundle so getArguments() is non-null at first. onResume reads the
     * background-audio toggle flags from the arguments and then replaces them with null.
     */
    public static MonitorFragment newInstance() {
        MonitorFragment fragment = new MonitorFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("monitor fragment on create");

        setHasOptionsMenu(true);

        // The view model is built here rather than in onCreateView, so one instance serves every
        // view this fragment inflates, and onDestroy is where it is torn down.
        viewModel = new MonitorViewModel(application(), false);

        Context context = getContext();
        if (context != null) {
            handler = new Handler(context.getMainLooper());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_monitor, container, false);
        ZoomableViewGroup zoomLayout = view.findViewById(R.id.view_zoom_video);
        ViewTreeObserver vto = zoomLayout.getViewTreeObserver();
        // The listener removes itself on its first call, so setContentSize runs once, after the
        // first layout pass has given the zoom layout real measured dimensions. Before layout, the
        // measured width and height would still be 0.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                zoomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = zoomLayout.getMeasuredWidth();
                int height = zoomLayout.getMeasuredHeight();
                zoomLayout.setContentSize(width, height);
            }
        });

        // Pinch-to-zoom is switched by enabling or disabling the whole zoom layout each time the
        // view model emits.
        addDisposable(viewModel.enablePinchToZoom()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(enable -> {
                    Timber.d("set pinchToZoom: %s", enable);
                    zoomLayout.setEnabled(enable);
                }));

        Timber.tag("critical").d("monitor fragment on create view");

        remoteVideoView = view.findViewById(R.id.surface_view);

        initializingView = view.findViewById(R.id.view_initializing);

        noVideoView = view.findViewById(R.id.view_no_video);
        Button reconnectButton = noVideoView.findViewById(R.id.button_reconnect);
        addDisposable(RxView.clicks(reconnectButton).subscribe(x -> {
            Timber.d("clicked reconnect - hard reconnect peer connection");
            viewModel.reboot();
        }));

        noVideoImageView = view.findViewById(R.id.image_no_video);
        noVideoTextView = view.findViewById(R.id.text_no_video);
        videoControlsView = view.findViewById(R.id.view_video_controls);
        audioControlsView = view.findViewById(R.id.view_audio_controls);
        liveView = view.findViewById(R.id.view_live);
        updateView = view.findViewById(R.id.view_update);
        noMicrophoneView = view.findViewById(R.id.view_no_microphone);
        TextView noMicTextView = view.findViewById(R.id.text_no_microphone);
        // The message string is parsed as HTML, and setTextViewHTML rewires every link in it to
        // open this app's system settings page instead of the URL in the markup.
        setTextViewHTML(noMicTextView, getString(R.string.monitor_no_microphone));
        loadingBottomView = view.findViewById(R.id.view_loading_bottom);
        loadingTopView = view.findViewById(R.id.view_loading_top);
        loadingControlsView = view.findViewById(R.id.view_loading_controls);

        // temperature
        temperatureView = view.findViewById(R.id.view_temperature);
        // Both readouts start hidden, and the showTemperature() subscription later shows or hides
        // temperatureView and humidityView together.
        temperatureView.setVisibility(View.GONE);
        temperatureTextView = view.findViewById(R.id.text_temperature);
        addDisposable(viewModel.temperature()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(f -> {
                    // A reading above 0 is rounded to the nearest whole number: 21.6 shows "22°"
                    // and 21.4 shows "21°". A reading of 0 or below shows the dash string instead.
                    if (f > 0) {
                        String temp = Math.round(f) + "\u00B0";
                        temperatureTextView.setText(temp);
                    } else {
                        temperatureTextView.setText(R.string.monitor_dash);
                    }
                }));

        // humidity
        humidityView = view.findViewById(R.id.view_humidity);
        humidityView.setVisibility(View.GONE);
        humidityTextView = view.findViewById(R.id.text_humidity);
        addDisposable(viewModel.humidity()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(f -> {
                    // Same rule as the temperature readout: 45.5 rounds to "46%", while 0 or below
                    // shows the dash string.
                    if (f > 0) {
                        String temp = Math.round(f) + "%";
                        humidityTextView.setText(temp);
                    } else {
                        humidityTextView.setText(R.string.monitor_dash);
                    }
                }));

        FragmentManager fragmentManager = getChildFragmentManager();
        // start with the offline fragment
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The offline panel fills view_information until monitorState() emits. This commit is
        // asynchronous, while the later swaps in updateMonitorState commit immediately.
        transaction.replace(R.id.view_information, offlineFragment);
        transaction.commit();

        addDisposable(viewModel.showForegroundAudioInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> showForegroundAudioInfo()));

        addDisposable(viewModel.showBackgroundAudioInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> showBackgroundAudioInfo()));

        ImageButton zoomButton = view.findViewById(R.id.button_zoom);
        // The target orientation is chosen once, from the orientation at view creation. In
        // landscape the button requests portrait, and in any other orientation it requests
        // landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            addDisposable(RxView.clicks(zoomButton).subscribe(x -> viewModel.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)));
        } else {
            addDisposable(RxView.clicks(zoomButton).subscribe(x -> viewModel.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)));
        }

        muteButton = view.findViewById(R.id.button_mute);
        addDisposable(RxView.clicks(muteButton).subscribe(x -> viewModel.clickMute()));

        addDisposable(viewModel.audioMode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateAudioMode));

        ImageButton photoButton = view.findViewById(R.id.button_photo);
        addDisposable(RxView.clicks(photoButton).subscribe(x -> viewModel.clickScreenshot()));
        // A photo click goes through viewModel.clickScreenshot and comes back on
        // screenshotClicked(). That emission starts the permission check, which ends in
        // takeScreenshot.
        addDisposable(viewModel.screenshotClicked().subscribe(x -> checkWriteExternalStoragePermissions()));

        micButton = view.findViewById(R.id.button_mic);
        micProgress = view.findViewById(R.id.progress_mic);
        micProgress.setStartingDegree(270);

        // The mic click only notifies the view model; the button icon and progress ring change
        // later, when microphone() emits and toggleMic runs.
        addDisposable(RxView.clicks(micButton).subscribe(x -> viewModel.clickMic()));
        addDisposable(RxView.clicks(view.findViewById(R.id.button_playlist)).subscribe(x -> startPlaylistActivity()));

        addDisposable(viewModel.microphone()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::toggleMic));

        // Explicit progress values from the view model are written straight to the ring. They
        // share the ring with the countdown animation that toggleMic starts.
        addDisposable(viewModel.microphoneProgress()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progress -> {
                    Timber.d("SET PROGRESS: %s", progress);
                    micProgress.setProgress(progress);
                }));

        // distinctUntilChanged keeps a repeated, equal state from running the child-fragment
        // transaction in updateMonitorState again.
        addDisposable(viewModel.monitorState()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateMonitorState));

        addDisposable(viewModel.showTemperature()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> {
                    if (show) {
                        temperatureView.setVisibility(View.VISIBLE);
                        humidityView.setVisibility(View.VISIBLE);
                    } else {
                        temperatureView.setVisibility(View.GONE);
                        humidityView.setVisibility(View.GONE);
                    }
                }));

        // One boolean controls the video controls, the audio controls and the more button
        // together; see updateDeviceControls.
        addDisposable(viewModel.showDeviceControls()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateDeviceControls));

        standbyView = view.findViewById(R.id.view_standby);
        Button standbyOffButton = view.findViewById(R.id.button_standby_off);
        // The standby overlay's button only asks the view model to leave standby. The overlay
        // itself stays until videoState() emits a state other than 2.
        addDisposable(RxView.clicks(standbyOffButton).subscribe(x -> viewModel.setStandbyMode(false)));

        liveTextView = view.findViewById(R.id.text_live);
        addDisposable(viewModel.statusIndicator()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> liveTextView.setText(status)));

        View standardView = view.findViewById(R.id.view_indicator_standard);
        View nonStandardView = view.findViewById(R.id.view_indicator_non_standard);
        TextView nonStandardTextView = view.findViewById(R.id.text_indicator);

        addDisposable(viewModel.signalStrength()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    // videoQuality 1 shows the LQ badge and 3 shows the HQ badge, both in the
                    // non-standard indicator. Any other value, 2 included, shows the standard
                    // indicator. In every case isLive picks a stable background, and otherwise the
                    // drops background, with gray text on the LQ and HQ badges.
                    switch (info.videoQuality) {
                        // low quality
                        case 1:
                            standardView.setVisibility(View.GONE);
                            nonStandardView.setVisibility(View.VISIBLE);
                            nonStandardTextView.setText(R.string.monitor_lq);
                            if (info.isLive) {
                                nonStandardView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.monitor_live_low_stable_background));
                                nonStandardTextView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.white4));
                            } else {
                                nonStandardView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.monitor_live_drops_background));
                                nonStandardTextView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gray4));
                            }
                            break;

                        // high quality
                        case 3:
                            standardView.setVisibility(View.GONE);
                            nonStandardView.setVisibility(View.VISIBLE);
                            nonStandardTextView.setText(R.string.monitor_hq);
                            if (info.isLive) {
                                nonStandardView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.monitor_live_high_stable_background));
                                nonStandardTextView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.white1));
                            } else {
                                nonStandardView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.monitor_live_drops_background));
                                nonStandardTextView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gray4));
                            }
                            break;
                        default:
                            standardView.setVisibility(View.VISIBLE);
                            nonStandardView.setVisibility(View.GONE);
                            if (info.isLive) {
                                standardView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.monitor_live_standard_stable_background));
                            } else {
                                standardView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.monitor_live_standard_drops_background));
                            }
                            break;
                    }
                }));

        ImageView blurImageView = view.findViewById(R.id.image_blur);
        addDisposable(viewModel.lastStillFrame().subscribe(blurImageView::setImageBitmap));

        addDisposable(viewModel.videoState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateVideoState));

        ProgressBar bufferProgressBar = view.findViewById(R.id.progress_buffer);
        // While live, the buffering spinner is set INVISIBLE rather than GONE, so it keeps its
        // layout space. When not live, the spinner shows and the live badge is hidden the same
        // way.
        addDisposable(viewModel.isLive()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(live -> {
                    if (live) {
                        bufferProgressBar.setVisibility(View.INVISIBLE);
                        liveView.setVisibility(View.VISIBLE);
                    } else {
                        bufferProgressBar.setVisibility(View.VISIBLE);
                        liveView.setVisibility(View.INVISIBLE);
                    }
                }));

        // The emitted value is ignored. Every emission registers remoteVideoView with the view
        // model again, in addition to the registration done in each onResume.
        addDisposable(viewModel.getRemoteVideoView().subscribe(connected -> viewModel.setRemoteVideoView(remoteVideoView)));

        addDisposable(viewModel.badgeInfo().subscribe(badgeInfo -> {
            // The badge can emit before the options menu exists. infocenterTextView is null until
            // onCreateOptionsMenu runs, and those emissions are skipped.
            if (infocenterTextView != null) {
                if (badgeInfo.isVisible) {
                    infocenterTextView.setVisibility(View.VISIBLE);
                } else {
                    infocenterTextView.setVisibility(View.INVISIBLE);
                }

                // A count of 3 shows "3", while 0 or below leaves the badge empty but still
                // follows isVisible for visibility.
                if (badgeInfo.count > 0) {
                    String count = String.valueOf(badgeInfo.count);
                    infocenterTextView.setText(count);
                } else {
                    infocenterTextView.setText("");
                }

                // A missing color falls back to a fixed blue. Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse.
                String color = badgeInfo.color;
                if (color == null) {
                    color = "#3591FC";
                }

                int backgroundColor = Color.parseColor(color);
                // The background resource is set again before tinting, and SRC_ATOP paints the
                // color only over the drawable's existing pixels, so the badge shape is kept.
                infocenterTextView.setBackgroundResource(R.drawable.badge_background_blue);
                infocenterTextView.getBackground()
                        .setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
            }
        }));

        addDisposable(viewModel.resetZoom().subscribe(x -> zoomLayout.reset()));

        // ota
        otaView = view.findViewById(R.id.view_ota);

        // The OTA panel is its own child fragment inside view_ota. updateMonitorState makes
        // otaView visible only for state 9 and hides it for every other state.
        // commitAllowingStateLoss lets the commit go ahead even if the fragment state was already
        // saved.
        OtaFragment otaFragment = OtaFragment.newInstance("Live Monitoring");
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction otaFragmentTransaction = childFragmentManager.beginTransaction();
        otaFragmentTransaction.replace(R.id.view_ota, otaFragment);
        otaFragmentTransaction.commitAllowingStateLoss();

        moreButton = view.findViewById(R.id.button_more);
        // The more button only asks the view model to open the bottom sheet; nothing in this
        // fragment shows the sheet.
        addDisposable(RxView.clicks(moreButton).subscribe(x -> viewModel.toggleBottomSheet(true)));
        // updateMenu stores the value, so it also applies to a menu that is created later.
        addDisposable(viewModel.showInfocenter().subscribe(this::updateMenu));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("monitor fragment on resume");

        // Order on resume: the view model resumes, the video view is registered again, and then
        // the audio permission check reports granted or not granted to the view model.
        viewModel.onResume();
        viewModel.setRemoteVideoView(remoteVideoView);
        checkRecordAudioPermissions();
        shouldDisconnect = true;

        if (getArguments() != null) {
            toggleOnBackgroundAudio = getArguments().getBoolean("toggleOnBackgroundAudio", false);
            toggleOffBackgroundAudio = getArguments().getBoolean("toggleOffBackgroundAudio", false);
        }

        // When both flags are set, toggleOnBackgroundAudio wins. With it set and the speaker on,
        // the foreground-audio info dialog shows unless hidden; with the speaker off, the no-audio
        // dialog shows instead. With only toggleOffBackgroundAudio set, the background-audio
        // dialog shows unless hidden.
        if (toggleOnBackgroundAudio) {
            if (application().repository().preferences().isSpeakerOn()) {
                boolean hideForegroundAudioInfoDialog = application().repository().preferences().getHideForegroundAudioInfo();
                if (!hideForegroundAudioInfoDialog) {
                    showForegroundAudioInfo();
                }
            } else {
                boolean hideNoAudioInfoDialog = application().repository().preferences().getHideNoAudioInfo();
                if (!hideNoAudioInfoDialog) {
                    showNoAudioInfo();
                }
            }
        } else if (toggleOffBackgroundAudio) {
            boolean hideBackgroundAudioInfoDialog = application().repository().preferences().getHideBackgroundAudioInfo();
            if (!hideBackgroundAudioInfoDialog) {
                showBackgroundAudioInfo();
            }
        }

        // Clearing the arguments and both flags keeps a later resume, such as a return from
        // another activity, from showing the same dialog again.
        setArguments(null);
        toggleOffBackgroundAudio = false;
        toggleOnBackgroundAudio = false;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        Timber.d("monitor fragment on pause");

        if (shouldDisconnect) {
            viewModel.onPause();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Timber.tag("critical").d("monitor fragment on stop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Timber.tag("critical").d("monitor fragment on destroy");
        // Counterpart of the view model created in onCreate; it runs before super.onDestroy.
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Timber.tag("critical").d("monitor fragment on low memory");
        super.onLowMemory();
    }

    @Override
    public void onCreateOptionsMenu(Menu inflatedMenu, MenuInflater inflater) {
        // The badge starts invisible until badgeInfo() emits after the menu exists.
        inflater.inflate(R.menu.monitor, inflatedMenu);
        this.menu = inflatedMenu;

        MenuItem infocenterItem = inflatedMenu.findItem(R.id.infocenter);
        View actionView = infocenterItem.getActionView();
        infocenterTextView = actionView.findViewById(R.id.text_badge);
        infocenterTextView.setVisibility(View.INVISIBLE);
        // A custom action view does not pass its clicks to onOptionsItemSelected on its own, so
        // the listener forwards them by hand.
        actionView.setOnClickListener(x -> onOptionsItemSelected(infocenterItem));

        // Applies the infocenter visibility already received, because showInfocenter() may have
        // emitted before the menu existed.
        updateMenu(showInfocenter);
        super.onCreateOptionsMenu(inflatedMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.infocenter) {
            startInfocenterActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new Configuration orientation value to the view model. The system calls
        // this only when the activity handles the configuration change itself instead of being
        // recreated.
        viewModel.changeOrientation(newConfig.orientation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes match requestWriteExternalStoragePermissions (3) and
        // requestRecordAudioPermissions (2). An empty grantResults array, which arrives when the
        // request is cancelled, is ignored. A denial is ignored here as well, so
        // setRecordAudioGranted(false) comes only from checkRecordAudioPermissions.
        switch (requestCode) {
            // write external storage
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeScreenshot();
                }
                break;
            }
            // record audio
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    viewModel.setRecordAudioGranted(true);
                }
                break;
            }
        }
    }

    private void updateMenu(boolean isVisible) {
        // The flag is stored before the null checks, so onCreateOptionsMenu can apply it when the
        // menu does not exist yet.
        showInfocenter = isVisible;
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.infocenter);
            if (menuItem != null) {
                Timber.d("set infocenter button to %s", isVisible);
                menuItem.setVisible(isVisible);
            }
        }
    }

    /**
     * Each handled state shows one child fragment in view_information. Those fragments are fields
     * built once and reused, so a replace adds the same instance again. commitNowAllowingStateLoss
     * makes each swap finish synchronously without throwing after the state is saved. For example,
     * state 4 shows movementFragment and hides the OTA view.
     */
    private void updateMonitorState(int state) {
        Timber.d("update monitor state: %s", state);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (state) {
            case 3: {
                transaction.replace(R.id.view_information, breathingFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
            case 4: {
                transaction.replace(R.id.view_information, movementFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
            case 5: {
                transaction.replace(R.id.view_information, noMovementFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
            case 2: {
                transaction.replace(R.id.view_information, noVitalsFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
            case -1:
            case 0:
            case 1: {
                Timber.d("monitor state is offline, unknown, or loading");
                transaction.replace(R.id.view_information, offlineFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
            case 7: {
                transaction.replace(R.id.view_information, standbyFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
            case 8: {
                transaction.replace(R.id.view_information, updateFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
            case 10: {
                transaction.replace(R.id.view_information, awayFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
            case 11: {
                transaction.replace(R.id.view_information, vitalsLockedFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
            // ota in progress
            case 9: {
                // The transaction begun above is never committed in this case, so the information
                // fragment already showing stays beneath the OTA view.
                otaView.setVisibility(View.VISIBLE);
                break;
            }
            // Any unlisted state, such as 6, is logged as an error and falls back to the offline
            // panel.
            default: {
                Timber.e("could not set monitor state: %s", state);
                transaction.replace(R.id.view_information, offlineFragment);
                transaction.commitNowAllowingStateLoss();
                otaView.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * The switch sets at most one flag, and every overlay is then set visible or gone from its own
     * flag, so a new state hides the overlay left by the previous one. States the switch does not
     * list, such as 3, hide every overlay. initializingView is hidden on every call, and nothing
     * in this class shows it again.
     */
    private void updateVideoState(int state) {
        Timber.d("update Video State: %s", state);
        boolean standby = false;
        boolean loading = false;
        boolean noVideo = false;
        boolean update = false;
        boolean noMicrophone = false;
        initializingView.setVisibility(View.GONE);

        switch (state) {
            case 0: {
                loading = true;
                break;
            }
            case 1:
            case 5:
            case 6:
            case 8: {
                noVideo = true;
                break;
            }
            case 4: {
                update = true;
                break;
            }
            case 7: {
                noMicrophone = true;
                break;
            }
            case 2: {
                standby = true;
                break;
            }
        }

        if (standby) {
            standbyView.setVisibility(View.VISIBLE);
        } else {
            standbyView.setVisibility(View.GONE);
        }

        if (loading) {
            loadingBottomView.setVisibility(View.VISIBLE);
            loadingTopView.setVisibility(View.VISIBLE);
            // loadingControlsView is null-checked because findViewById returns null when the
            // inflated layout has no view with that id.
            if (loadingControlsView != null) {
                loadingControlsView.setVisibility(View.VISIBLE);
            }
        } else {
            loadingBottomView.setVisibility(View.GONE);
            loadingTopView.setVisibility(View.GONE);
            if (loadingControlsView != null) {
                loadingControlsView.setVisibility(View.GONE);
            }
        }

        if (noVideo) {
            noVideoView.setVisibility(View.VISIBLE);

            // The picture and text depend on the exact state: 8 gives the video-disconnected pair,
            // 6 the unable-to-connect pair, 1 the offline pair, and 5 the generic disconnected
            // pair. Without a context the overlay still becomes visible but keeps its previous
            // picture and text.
            if (getContext() != null) {
                if (state == 8) {
                    noVideoImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.video_disconnected));
                    noVideoTextView.setText(R.string.monitor_video_disconnected);
                } else if (state == 6) {
                    noVideoImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.video_unable_to_connect));
                    noVideoTextView.setText(R.string.monitor_unable_to_connect);
                } else if (state == 1) {
                    noVideoImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.video_offline));
                    noVideoTextView.setText(R.string.monitor_miku_is_offline);
                } else {
                    noVideoImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.video_miku_disconnected));
                    noVideoTextView.setText(R.string.monitor_miku_disconnected);
                }
            }
        } else {
            noVideoView.setVisibility(View.GONE);
        }

        if (update) {
            updateView.setVisibility(View.VISIBLE);
        } else {
            updateView.setVisibility(View.GONE);
        }

        if (noMicrophone) {
            noMicrophoneView.setVisibility(View.VISIBLE);
        } else {
            noMicrophoneView.setVisibility(View.GONE);
        }
    }

    private void takeScreenshot() {
        Activity activity = getActivity();
        if (activity != null) {
            Bitmap bitmap = remoteVideoView.getBitmap();
            DateTime now = new DateTime();
            // The pattern gives titles of "Screenshot " followed by year-month-day and a 24-hour
            // time to the second.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            String title = "Screenshot " + now.toString(fmt);
            String description = "Lumo";

            // On Android 10 and later the image is inserted through MediaStore into a subfolder of
            // Pictures. A null URI from insert makes requireNonNull throw, and the catch turns
            // that, or any failure while opening or writing the stream, into the failure toast.
            // Quality 100 is the highest JPEG quality.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Lumo");

                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    OutputStream outputStream = resolver.openOutputStream(Objects.requireNonNull(uri));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    Objects.requireNonNull(outputStream);
                    Toast.makeText(activity, "Saved screenshot", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(activity, "Could not save screenshot", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Below Android 10, insertImage stores the bitmap with the given title and
                // description and returns the new item's content URL as a string.
                String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, description);
                // insertImage returns null when the save fails, and the failure toast is then
                // shown instead.
                if (url == null) {
                    Toast.makeText(activity, "Could not save screenshot", Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri uri = Uri.parse(url);
                Timber.d("saved image to %s", uri.toString());
                Toast.makeText(activity, "Saved screenshot", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateAudioMode(String mode) {
        // Only "foreground", "background" and "off" change the icon; any other string leaves the
        // mute icon as it was.
        switch (mode) {
            case "foreground": {
                muteButton.setImageResource(R.drawable.monitor_volume_on);
                break;
            }
            case "background": {
                muteButton.setImageResource(R.drawable.monitor_volume_background);
                break;
            }
            case "off": {
                muteButton.setImageResource(R.drawable.monitor_volume_off);
                break;
            }
        }
    }

    /**
     * handler.post queues the runnable on the main looper even when the caller is already on the
     * main thread, so it runs on a later pass of the loop.
     */
    private void runOnUiThread(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    private void toggleMic(boolean on) {
        // When the mic turns on, the ring is shown and animated from 100 down to 0 over 30000 ms.
        // The name "progress" makes ObjectAnimator call the ring's setProgress, and with the
        // animator's default easing the ring reaches 50 at the 15-second midpoint. Turning the mic
        // off only swaps the icon and hides the ring.
        if (on) {
            micButton.setImageResource(R.drawable.monitor_microphone_on_small);
            micProgress.setVisibility(View.VISIBLE);

            runOnUiThread(() -> {
                ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(micProgress, "progress", 100, 0);
                progressAnimator.setDuration(30000);
                progressAnimator.start();
            });
        } else {
            micButton.setImageResource(R.drawable.monitor_mic_off);
            micProgress.setVisibility(View.GONE);
        }
    }

    private void checkWriteExternalStoragePermissions() {
        // On Android 10 and later the screenshot goes straight to takeScreenshot with no runtime
        // check, because that path writes through a MediaStore insert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takeScreenshot();
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Below Android 10: a granted permission takes the screenshot at once. Otherwise
                // the rationale dialog shows first when the system asks for it, and its button
                // triggers the request. In other cases the request goes out directly. A grant
                // comes back through onRequestPermissionsResult with code 3, which takes the
                // screenshot then.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // show dialog then request for permission from callback
                        MikuDialogFragment dialogFragment = new MikuDialogFragment().setMessage("LUMO requires the ability to write to your external storage to save a screenshot.");
                        addDisposable(dialogFragment.buttonClicked()
                                .subscribe(x -> requestWriteExternalStoragePermissions()));
                        dialogFragment.show(getChildFragmentManager(), "PermissionDialog");
                    } else {
                        requestWriteExternalStoragePermissions();
                    }
                } else {
                    // permission granted
                    takeScreenshot();
                }
            }
        }
    }

    /**
     * Runs on every onResume. A missing permission is first reported to the view model as not
     * granted. A granted permission is reported as granted, and a grant made in the system dialog
     * is reported later from onRequestPermissionsResult.
     */
    private void checkRecordAudioPermissions() {
        Timber.d("check record audio permissions");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
            Timber.d("record audio permission: %s", permissionCheck);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Timber.d("record audio permission is not granted");
                viewModel.setRecordAudioGranted(false);

                // The rationale dialog's button is what sends the request; dismissing the dialog
                // any other way sends nothing.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                    Timber.d("should show request permission rationale");
                    // show dialog then request for permission from callback
                    MikuDialogFragment dialogFragment = new MikuDialogFragment().setMessage(getString(R.string.device_step_4_microphone_info));
                    addDisposable(dialogFragment.buttonClicked()
                            .subscribe(x -> requestRecordAudioPermissions()));
                    dialogFragment.show(getChildFragmentManager(), "PermissionDialog");
                } else {
                    Timber.d("user does not want record audio permissions enabled");
                    if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                        // never request again once the permission is denied
                        return;
                    }

                    requestRecordAudioPermissions();
                }
            } else {
                // permission granted
                viewModel.setRecordAudioGranted(true);
            }
        }
    }

    /**
     * The fragment's own requestPermissions is used, so the result arrives in this fragment's
     * onRequestPermissionsResult. The activity check skips the request while the fragment is
     * detached, where Fragment.requestPermissions would throw.
     */
    private void requestWriteExternalStoragePermissions() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    /**
     * Same pattern as the storage request, with request code 2 matching the record-audio branch of
     * onRequestPermissionsResult.
     */
    private void requestRecordAudioPermissions() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Timber.d("request permissions");
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the controls' layout space, so the surrounding views do not
     * shift when the controls hide.
     */
    private void updateDeviceControls(boolean show) {
        if (show) {
            videoControlsView.setVisibility(View.VISIBLE);
            audioControlsView.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
        } else {
            videoControlsView.setVisibility(View.INVISIBLE);
            audioControlsView.setVisibility(View.INVISIBLE);
            moreButton.setVisibility(View.INVISIBLE);
        }
    }

    private void startPlaylistActivity() {
        // Cleared before leaving so onPause leaves the view model running while the playlist
        // screen is in front; onResume restores it.
        shouldDisconnect = false;
        startActivity(new Intent(getActivity(), PlaylistActivity.class));
    }

    private void startInfocenterActivity() {
        startActivity(new Intent(getActivity(), InfocenterActivity.class));
    }

    /**
     * A new dialog is built on every call, and no lookup by tag is made, so repeated calls add
     * more instances. The dialog's hide() values go to the view model. The transaction adds it
     * without a container, and commitAllowingStateLoss avoids a throw if the state was already
     * saved.
     */
    private void showNoAudioInfo() {
        NoAudioDialogFragment fragment = new NoAudioDialogFragment();
        addDisposable(fragment.hide().subscribe(hide -> viewModel.hideNoAudio(hide)));
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, "NoAudio");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same pattern as showNoAudioInfo. It is called from onResume and from every
     * showForegroundAudioInfo() emission of the view model.
     */
    private void showForegroundAudioInfo() {
        ForegroundAudioDialogFragment fragment = new ForegroundAudioDialogFragment();
        addDisposable(fragment.hide().subscribe(hide -> viewModel.hideForegroundAudio(hide)));
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, "ForegroundAudio");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same pattern as showNoAudioInfo. It is called from onResume and from every
     * showBackgroundAudioInfo() emission of the view model.
     */
    private void showBackgroundAudioInfo() {
        BackgroundAudioDialogFragment fragment = new BackgroundAudioDialogFragment();
        addDisposable(fragment.hide().subscribe(hide -> viewModel.hideBackgroundAudio(hide)));
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, "BackgroundAudio");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Logs an analytics event first, then opens a fixed web address in whatever app handles
     * ACTION_VIEW.
     */
    private void earnRewards() {
        application().analytics().logEvent("Monitor_Button_Referral");
        Intent rewardsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards.example/"));
        startActivity(rewardsIntent);
    }

    /**
     * Puts a ClickableSpan over the same start, end and flags as the URLSpan and then removes the
     * URLSpan. The original URL is dropped, and a tap opens this app's settings page instead.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startAppDetailSettingsActivity();
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * getSpans covers the whole parsed text, so every link is rewired; text with no links is shown
     * unchanged. LinkMovementMethod is needed for taps to reach the clickable spans.
     */
    private void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void startAppDetailSettingsActivity() {
        Context context = getContext();
        if (context != null) {
            // The package: URI built from this app's package name opens the app's own details page
            // in system settings. FLAG_ACTIVITY_NEW_TASK starts that page in a task of its own.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
