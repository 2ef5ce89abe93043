/*
 * Runs the live monitor screen. It inflates a layout that holds three Compose panels (video, live
 * session data and standby) and binds them, along with classic views, to a MonitorViewModelV2
 * through RxJava subscriptions handed to addDisposable. onCreate builds the view model and a
 * main-looper handler, and onCreateView wires every stream and places an OtaFragment in the OTA
 * container. onResume, onPause and onDestroy forward the lifecycle to the view model, and
 * shouldDisconnect lets a launch of the playlist screen skip the pause call. The class also asks
 * for the microphone permission and, below Android Q, the storage permission, and it saves
 * screenshots of the remote video renderer to the picture gallery.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.compose.runtime.rxjava2.subscribeAsState
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.lzyzsd.circleprogress.DonutProgress
import com.jakewharton.rxbinding2.view.RxView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.pipe.TextureViewRenderer
import com.taldalio.mikucare.ui.activities.InfocenterActivity
import com.taldalio.mikucare.ui.activities.PlaylistActivity
import com.taldalio.mikucare.ui.dialogs.BackgroundAudioDialogFragment
import com.taldalio.mikucare.ui.dialogs.ForegroundAudioDialogFragment
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment
import com.taldalio.mikucare.ui.dialogs.NoAudioDialogFragment
import com.taldalio.mikucare.ui.fragments.MikuFragment
import com.taldalio.mikucare.ui.fragments.OtaFragment
import com.taldalio.mikucare.viewmodels.MonitorViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import timber.log.Timber

/**
 * Every Rx subscription made here goes through addDisposable from MikuFragment, and application()
 * supplies the preferences and analytics used below.
 */
class MonitorFragmentV2 : MikuFragment() {
    /**
     * Built in onCreate from the context's main looper. If there was no context at that point it
     * stays null, and runOnUiThread then drops what it is given.
     */
    private var handler: Handler? = null

    // The renderer is made by the Compose video panel, which gives it this id.
    private val remoteVideoView: TextureViewRenderer?
        get() = view?.findViewById(R.id.remote_video_view)
    private var noVideoView: View? = null
    private var liveView: View? = null
    private var standbyView: View? = null
    private var otaView: View? = null
    private var initializingView: View? = null
    private var updateView: View? = null
    private var noMicrophoneView: View? = null

    private var temperatureView: View? = null
    private var humidityView: View? = null

    /**
     * Set in onCreate and used with !! everywhere after that, so any call that reaches it earlier
     * would throw.
     */
    internal var viewModel: MonitorViewModelV2? = null

    /**
     * Set back to true on every onResume. startPlaylistActivity sets it to false so that the
     * onPause which follows does not pause the view model.
     */
    private var shouldDisconnect = true
    /**
     * These two flags are copied from the fragment arguments in onResume, acted on once, and then
     * reset to false.
     */
    private var toggleOnBackgroundAudio = false
    private var toggleOffBackgroundAudio = false

    // Controls view on the loading screen
    private var loadingTopView: View? = null
    private var loadingBottomView: View? = null
    private var loadingControlsView: View? = null

    private var liveTextView: TextView? = null
    private var temperatureTextView: TextView? = null
    private var humidityTextView: TextView? = null
    private var noVideoTextView: TextView? = null
    private var noVideoImageView: ImageView? = null

    private var muteButton: ImageButton? = null
    private var micButton: ImageButton? = null
    private var micProgress: DonutProgress? = null

    private var moreButton: ImageButton? = null
    private var infocenterTextView: TextView? = null
    private var menu: Menu? = null
    /**
     * Holds the last value from the view model's showInfocenter stream, so that
     * onCreateOptionsMenu can apply it to a menu that is inflated after the stream emitted.
     */
    private var showInfocenter = false

    private var videoControlsView: View? = null
    private var audioControlsView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.d("monitor fragment on create")

        setHasOptionsMenu(true)
        // Created once per fragment instance rather than per view, so the view model outlives
        // recreated views until onDestroy tears it down.
        viewModel = MonitorViewModelV2(application(), false)
        // The handler is only created when a context exists, so it may stay null.
        context?.mainLooper?.let {
            handler = Handler(it)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_monitor_v2, container, false)

        view.findViewById<ComposeView>(R.id.video_composeview).setContent {
            // The fullscreen click checks the current configuration: orientation 2 is
            // Configuration.ORIENTATION_LANDSCAPE and passes 1 to setOrientation, while any other
            // orientation passes 0. The recordings click goes through startPlaylistActivity, so
            // the connection is kept while the playlist is shown.
            LiveVideoView(viewModel = viewModel,
                onSettingsClick = { startAppDetailSettingsActivity() },
                onFullscreenClick = {
                    if (resources.configuration.orientation == 2) {
                        viewModel?.setOrientation(1)
                    } else {
                        viewModel?.setOrientation(0)
                    }
                },
                onRecordingsClick = { startPlaylistActivity() }
            )
        }


        view.findViewById<ComposeView>(R.id.monitor_composeview).setContent {
            // subscribeAsState turns the Rx stream into Compose state, starting from an empty
            // LiveSessionDataModel until the first emission. When the view model is null, the
            // panel draws nothing.
            val liveSessionDataState = (viewModel?.liveSessionDataModel())?.subscribeAsState(LiveSessionDataModel())
            if (liveSessionDataState != null) {
                LiveSessionView.LiveSessionViewRoot(liveSessionDataState.value)
            }
        }

        // Tapping the standby panel calls setStandbyMode(false).
        view.findViewById<ComposeView>(R.id.standby_composeview).setContent {
            StandbyView(viewModel = viewModel,
                onClick = { viewModel?.setStandbyMode(false) })
        }

        Timber.tag("critical").d("monitor fragment on create view")

        // A click on reconnect calls reboot on the view model. The wiring only happens when
        // noVideoView holds a view that contains this button.
        noVideoView?.findViewById<Button>(R.id.button_reconnect)?.let {
            addDisposable(RxView.clicks(it).subscribe {
                // If we click "reconnect" go ahead and do a hard reboot of the peer connection
                Timber.d("clicked reconnect - hard reconnect peer connection")
                viewModel!!.reboot()
            })
        }


        val noMicText = getString(R.string.monitor_no_microphone)

        temperatureView?.visibility = View.GONE
        // The temperature is rounded to the nearest whole number and given a degree sign, so 21.6
        // shows as 22°. Any value at or below zero shows the dash string instead.
        addDisposable(
            viewModel!!.temperature().observeOn(AndroidSchedulers.mainThread())
                .subscribe { temperature: Float ->
                    val suffix = "\u00B0"
                    if (temperature > 0) {
                        temperatureTextView?.text = "${Math.round(temperature)}$suffix"
                    } else {
                        temperatureTextView?.setText(R.string.monitor_dash)
                    }
                }
        )

        humidityView?.visibility = View.GONE
        // Humidity is handled the same way: 45.4 shows as 45%, and 0 or a negative value shows the
        // dash string.
        addDisposable(
            viewModel!!.humidity().observeOn(AndroidSchedulers.mainThread())
                .subscribe { humidity: Float ->
                    val suffix = "%"
                    if (humidity > 0) {
                        humidityTextView?.text = "${Math.round(humidity)}$suffix"
                    } else {
                        humidityTextView?.setText(R.string.monitor_dash)
                    }
                }
        )

        // Each emission adds a new foreground-audio dialog through showForegroundAudioInfo.
        addDisposable(
            viewModel!!.showForegroundAudioInfo().observeOn(AndroidSchedulers.mainThread())
                .subscribe { v: Any? ->
                    showForegroundAudioInfo()
                }
        )

        // Each emission adds a new background-audio dialog in the same way.
        addDisposable(
            viewModel!!.showBackgroundAudioInfo().observeOn(AndroidSchedulers.mainThread())
                .subscribe { v: Any? ->
                    showBackgroundAudioInfo()
                }
        )

        resources.configuration
        // The mute click only forwards to the view model. The resulting audio mode comes back
        // through the audioMode stream below.
        muteButton?.let {
            addDisposable(
                RxView.clicks(it).subscribe {
                    viewModel!!.clickMute()
                }
            )
        }

        addDisposable(viewModel!!.audioMode().observeOn(AndroidSchedulers.mainThread()).subscribe {
            audioMode -> updateAudioMode(audioMode)
        })

        // A screenshot request goes through the storage permission check. On Android Q and later
        // that check saves the picture right away.
        addDisposable(
            viewModel!!.screenshotClicked().subscribe{ checkWriteExternalStoragePermissions() }
        )
        micProgress?.setStartingDegree(270)
        // A mic click only forwards to clickMic. The on/off state and progress come back through
        // the microphone and microphoneProgress streams.
        micButton?.let {
            addDisposable(
                RxView.clicks(it).subscribe {
                    viewModel!!.clickMic()
                }
            )
        }
        addDisposable(
            viewModel!!.microphone().observeOn(AndroidSchedulers.mainThread())
                .subscribe { isOn: Boolean ->
                    toggleMic(isOn)
                }
        )
        addDisposable(
            viewModel!!.microphoneProgress().observeOn(AndroidSchedulers.mainThread())
                .subscribe { progress: Float ->
                    Timber.d("SET PROGRESS: %s", progress)
                    micProgress?.setProgress(progress)
                }
        )

        // distinctUntilChanged drops repeats of the same state, so updateMonitorState runs and
        // logs once per change. observeOn(mainThread) posts each callback, so even an immediate
        // emission arrives after otaView is assigned below.
        addDisposable(viewModel!!.monitorState()
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                updateMonitorState(it)
            })

        // Temperature and humidity are shown or hidden together. Both start GONE until the stream
        // emits true.
        addDisposable(
            viewModel!!.showTemperature().observeOn(AndroidSchedulers.mainThread())
                .subscribe { showTemperature: Boolean ->
                    if (showTemperature) {
                        temperatureView?.visibility = View.VISIBLE
                        humidityView?.visibility = View.VISIBLE
                    } else {
                        temperatureView?.visibility = View.GONE
                        humidityView?.visibility = View.GONE
                    }
                }
        )

        addDisposable(
            viewModel!!.showDeviceControls().observeOn(AndroidSchedulers.mainThread())
                .subscribe { isConnected: Boolean ->
                    updateDeviceControls(isConnected)
                }
        )

        addDisposable(
            viewModel!!.statusIndicator().observeOn(AndroidSchedulers.mainThread())
                .subscribe { statusText: String ->
                    liveTextView?.text = statusText
                }
        )

        addDisposable(
            viewModel!!.videoState().observeOn(AndroidSchedulers.mainThread())
                .subscribe { videoState: Int ->
                    updateVideoState(videoState)
                }
        )

        // Each request hands back the renderer that is in the view hierarchy at that moment. It is
        // looked up by id because the Compose video panel creates it, and it is null before that
        // panel has composed.
        addDisposable(
            viewModel!!.getRemoteVideoView().subscribe {
                viewModel!!.setRemoteVideoView(remoteVideoView)
            }
        )

        // A hidden badge uses INVISIBLE, so it still takes up its layout space. A count of 3 shows
        // "3", and a count of 0 or less clears the text.
        addDisposable(
            viewModel!!.badgeInfo().subscribe { badgeInfo: MonitorViewModel.InfoCenterBadge ->
                infocenterTextView?.let {
                    if (badgeInfo.isVisible) {
                        it.visibility = View.VISIBLE
                    } else {
                        it.visibility = View.INVISIBLE
                    }

                    if (badgeInfo.count > 0) {
                        it.text = badgeInfo.count.toString()
                    } else {
                        it.text = ""
                    }

                    // The blue badge drawable is set first and then tinted with SRC_ATOP, so the
                    // shape stays while its colour changes. A colour string that Color.parseColor
                    // cannot read makes it throw.
                    val color = Color.parseColor(badgeInfo.color ?: "#3591FC") // default blue
                    it.setBackgroundResource(R.drawable.badge_background_blue)
                    it.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
            }
        )

        // otaView is the only classic view looked up in this layout. updateMonitorState
        // dereferences it with !!.
        otaView = view.findViewById(R.id.view_ota)

        // Assign the fragment in this container
        val fragment: Fragment = OtaFragment.newInstance("Live Monitoring")
        // replace puts one OtaFragment in the container each time the view is created.
        // commitAllowingStateLoss lets the transaction run even if the state has already been
        // saved.
        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.view_ota, fragment)
        transaction.commitAllowingStateLoss()

        moreButton?.let {
            // The more button asks the view model to open the bottom sheet.
            addDisposable(RxView.clicks(it).subscribe {
                viewModel!!.toggleBottomSheet(true)
            })
        }

        // Each emission goes to updateMenu, which stores the value and shows or hides the
        // infocenter item.
        addDisposable(viewModel!!.showInfocenter().subscribe {
            updateMenu(it)
        })

        return view
    }

    /**
     * State 9 shows the OTA container. Every other state hides it and logs an error.
     */
    private fun updateMonitorState(monitorState: Int) {
        Timber.d("update monitor state: %s", monitorState)
        when (monitorState) {
            9 -> {
                otaView!!.visibility = View.VISIBLE
            }
            else -> {
                Timber.e("could not set monitor state: %s", monitorState)
                otaView!!.visibility = View.GONE
            }
        }
    }

    private fun updateVideoState(videoState: Int) {

    }

    private fun updateDeviceControls(isConnected: Boolean) {
    }

    private fun updateAudioMode(audioMode: String) {

    }

    private fun toggleMic(isOn: Boolean) {
    }

    /**
     * The order here is: resume the view model, check the microphone permission (which may report
     * granted or denied, or prompt), reset shouldDisconnect, and then act on the one-shot
     * arguments.
     */
    override fun onResume() {
        super.onResume()
        Timber.d("monitor fragment on resume")
        viewModel!!.onResume()
        checkRecordAudioPermissions()

        shouldDisconnect = true
        arguments?.let {
            toggleOnBackgroundAudio = requireArguments().getBoolean("toggleOnBackgroundAudio", false)
            toggleOffBackgroundAudio = requireArguments().getBoolean("toggleOffBackgroundAudio", false)
        }
        // When background audio is turned on with the speaker on, the foreground-audio info
        // appears; with the speaker off, the no-audio info appears. Turning it off shows the
        // background-audio info. Each dialog is skipped if its preference says to hide it.
        if (toggleOnBackgroundAudio) {
            if (application().repository().preferences().isSpeakerOn()) {
                if (!application().repository().preferences().getHideForegroundAudioInfo()) {
                    showForegroundAudioInfo()
                }
            } else {
                if (!application().repository().preferences().getHideNoAudioInfo()) {
                    showNoAudioInfo()
                }
            }
        } else if (toggleOffBackgroundAudio) {
            if (!application().repository().preferences().getHideBackgroundAudioInfo()) {
                showBackgroundAudioInfo()
            }
        }
        // Clearing the arguments and flags means a later resume does not show the same dialog
        // again.
        arguments = null
        toggleOffBackgroundAudio = false
        toggleOnBackgroundAudio = false
    }

    override fun onPause() {
        Timber.d("monitor fragment on pause")
        // After startPlaylistActivity this is false, so the view model keeps running while the
        // playlist is on top.
        if (shouldDisconnect) {
            viewModel!!.onPause()
        }
        super.onPause()
    }

    override fun onStop() {
        Timber.tag("critical").d("monitor fragment on stop")
        super.onStop()
    }

    override fun onDestroy() {
        Timber.tag("critical").d("monitor fragment on destroy")
        // The view model is torn down before super, while the fragment is still whole.
        viewModel!!.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        Timber.tag("critical").d("monitor fragment on low memory")
        super.onLowMemory()
    }


    /**
     * Keeps the menu so that updateMenu can change the infocenter item later, then applies the
     * stored showInfocenter value to the new menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.monitor, menu)
        this.menu = menu

        val item = menu.findItem(R.id.infocenter)

        // A menu item with a custom action view does not deliver clicks to onOptionsItemSelected
        // by itself, so the action view routes them there. The !! throws if the menu resource
        // gives this item no action view.
        item.actionView!!.apply {
            val tw = findViewById<TextView>(R.id.text_badge)
            infocenterTextView = tw
            infocenterTextView?.visibility = View.INVISIBLE

            setOnClickListener { onOptionsItemSelected(item) }
        }

        updateMenu(showInfocenter)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The infocenter item opens its activity and is consumed. Every other item goes to super.
        return if (item.itemId == R.id.infocenter) {
            startInfocenterActivity()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwards the new Configuration orientation value to the view model.
        viewModel!!.changeOrientation(newConfig.orientation)
    }

    /**
     * These request codes are matched in onRequestPermissionsResult, so the two must stay
     * different.
     */
    private val REQUEST_WRITE_EXTERNAL_STORAGE = 3
    private val REQUEST_RECORD_AUDIO = 2

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray) {
        when (requestCode) {
            REQUEST_RECORD_AUDIO -> {
                // Only a grant is reported here. A denial leaves the earlier false from
                // checkRecordAudioPermissions in place.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    viewModel!!.setRecordAudioGranted(true)
                }
            }
            // A granted storage result takes the screenshot. Recording is marked as granted only
            // when the microphone permission is actually held.
            REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // Screenshot permissions
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeScreenshot()
                }

                // Microphone permissions
                if (activity?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.RECORD_AUDIO) } == PackageManager.PERMISSION_GRANTED) {
                    viewModel!!.setRecordAudioGranted(true)
                }
            }
        }
    }

    /**
     * The value is stored even when the menu is not inflated yet, and onCreateOptionsMenu applies
     * it later.
     */
    private fun updateMenu(showInfocenter: Boolean) {
        this.showInfocenter = showInfocenter

        menu?.findItem(R.id.infocenter)?.let {
            Timber.d("set infocenter button to %s", showInfocenter)
            it.isVisible = showInfocenter
        }
    }

    private fun takeScreenshot() {
        activity?.let { activity ->
            val bitmap = remoteVideoView!!.bitmap
            // The display name is "Screenshot " followed by the current local time in the pattern
            // yyyy-MM-dd HH:mm:ss.
            val title = "Screenshot ${DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))}"
            // RELATIVE_PATH exists only from Q on. There the image goes into Pictures/Lullaby as a
            // JPEG at quality 100.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = activity.contentResolver
                val contentValues = ContentValues().apply{
                    put(MediaStore.MediaColumns.DISPLAY_NAME, title)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Lullaby")
                }
                // A null uri, stream or bitmap throws inside the try through !!, and shows the
                // failure toast like any other exception.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                try {
                    resolver.openOutputStream(uri!!)!!.use { os ->
                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, os)
                        Toast.makeText(activity, "Saved screenshot", Toast.LENGTH_SHORT).show()
                    }
                } catch (ex: Exception) {
                    Toast.makeText(activity, "Could not save screenshot", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Before Q, the legacy insertImage call stores the bitmap with title and
                // description. The returned path is only logged; a null path means it failed.
                val path: String? = MediaStore.Images.Media
                    .insertImage(activity.contentResolver, bitmap, title, "Lullaby")
                if (path == null) {
                    Toast.makeText(activity, "Could not save screenshot", Toast.LENGTH_SHORT).show()
                } else {
                    Timber.d("saved image to %s", Uri.parse(path).toString())
                    Toast.makeText(activity, "Saved screenshot", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Posts to the main-looper handler. Nothing runs if the handler was never created.
     */
    private fun runOnUiThread(r: Runnable) {
        handler?.post(r)
    }

    /**
     * From Q on, an app may insert its own images into MediaStore without this permission, so the
     * screenshot is taken right away.
     */
    private fun checkWriteExternalStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takeScreenshot()
        } else {
            // Below Q: when the permission is already held, the screenshot is taken. Otherwise a
            // rationale dialog whose button starts the request appears, or the request is made
            // directly. The result arrives in onRequestPermissionsResult under
            // REQUEST_WRITE_EXTERNAL_STORAGE.
            activity?.let { activity ->
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        val dialog = MikuDialogFragment()
                            .setMessage("LULLABY requires the ability to write to your external storage to save a screenshot.")
                        addDisposable(
                            dialog.buttonClicked().subscribe {
                                this.requestWriteExternalStoragePermissions()
                            })
                        dialog.show(childFragmentManager, "PermissionDialog")
                    } else {
                        requestWriteExternalStoragePermissions()
                    }
                } else {
                    takeScreenshot()
                }
            }


        }

    }

    /**
     * Runs on every resume. Without the permission, the view model is told false first, and then a
     * rationale dialog or a request follows. With it, the view model is told true.
     */
    private fun checkRecordAudioPermissions() {
        Timber.d("check record audio permissions")
        activity?.let { activity ->
            val permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
            Timber.d("record audio permission: %s", permission)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Timber.d("record audio permission is not granted")
                viewModel!!.setRecordAudioGranted(false)

                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.RECORD_AUDIO)) {
                    Timber.d("should show request permission rationale")

                    // Each time this branch runs, a new dialog is shown and another button
                    // subscription is added.
                    val dialog = MikuDialogFragment().setMessage(getString(R.string.device_step_4_microphone_info))
                    addDisposable(
                        dialog.buttonClicked().subscribe {
                            this.requestRecordAudioPermissions()
                        })
                    dialog.show(childFragmentManager, "PermissionDialog")
                } else {
                    Timber.d("user does not want record audio permissions enabled")
                    if (permission != PackageManager.PERMISSION_DENIED) {
                        requestRecordAudioPermissions()
                    }

                }
            } else {
                viewModel!!.setRecordAudioGranted(true)
            }
        }
    }

    /**
     * Fragment.requestPermissions sends the result to this fragment's onRequestPermissionsResult.
     * It is only called while the fragment has an activity.
     */
    private fun requestWriteExternalStoragePermissions() {
        activity?.let {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun requestRecordAudioPermissions() {
        activity?.let {
            Timber.d("request permissions")
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_RECORD_AUDIO)
        }
    }

    /**
     * shouldDisconnect must be cleared before startActivity, because the onPause that follows
     * reads it.
     */
    internal fun startPlaylistActivity() {
        shouldDisconnect = false
        startActivity(Intent(activity, PlaylistActivity::class.java))
    }

    private fun startInfocenterActivity() {
        startActivity(Intent(activity, InfocenterActivity::class.java))
    }

    /**
     * Each call adds a new dialog with the tag "NoAudio". Its hide() choices are passed on to
     * hideNoAudio in the view model.
     */
    private fun showNoAudioInfo() {
        val noAudio = NoAudioDialogFragment()
        addDisposable(noAudio.hide().subscribe { hide: Boolean -> viewModel!!.hideNoAudio(hide) })
        childFragmentManager.beginTransaction()
            .add(noAudio, "NoAudio").commitAllowingStateLoss()
    }

    /**
     * Works like showNoAudioInfo, but sends hide() choices to hideForegroundAudio.
     */
    private fun showForegroundAudioInfo() {
        val foregroundAudio = ForegroundAudioDialogFragment()
        addDisposable(foregroundAudio.hide().subscribe { hide: Boolean -> viewModel!!.hideForegroundAudio(hide) })
        childFragmentManager.beginTransaction()
            .add(foregroundAudio, "ForegroundAudio").commitAllowingStateLoss()
    }

    /**
     * Works like showNoAudioInfo, but sends hide() choices to hideBackgroundAudio.
     */
    private fun showBackgroundAudioInfo() {
        val backgroundAudio = BackgroundAudioDialogFragment()
        addDisposable(backgroundAudio.hide().subscribe { hide: Boolean -> viewModel!!.hideBackgroundAudio(hide) })
        childFragmentManager.beginTransaction()
            .add(backgroundAudio, "BackgroundAudio").commitAllowingStateLoss()
    }

    private fun earnRewards() {
        // Logs the analytics event before opening the web page with ACTION_VIEW.
        application().analytics().logEvent("Monitor_Button_Referral")
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards.app.example/")))
    }

    /**
     * Puts a ClickableSpan over the same range with the same flags, then removes the URLSpan, so a
     * tap opens this app's settings instead of the link target.
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                startAppDetailSettingsActivity()
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    /**
     * Every link in the parsed HTML is converted this way. LinkMovementMethod is needed for the
     * clickable spans to receive taps.
     */
    private fun setTextViewHTML(text: TextView, html: String) {
        val sequence = Html.fromHtml(html)
        val strBuilder = SpannableStringBuilder(sequence)
        val urls: Array<URLSpan> = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span: URLSpan in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    internal fun startAppDetailSettingsActivity() {
        // The "package" URI opens this app's details page in system settings. Nothing happens
        // without a context.
        context?.let { context ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): MonitorFragmentV2 {
            // The empty Bundle gives onResume non-null arguments to read the audio flags from,
            // before it clears them.
            val fragment = MonitorFragmentV2()
            fragment.arguments = Bundle()

            return fragment
        }
    }
}
