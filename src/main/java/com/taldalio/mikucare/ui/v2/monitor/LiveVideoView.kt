/*
 * Builds the monitor's live video panel in Compose from the view model's Rx streams, each read
 * with subscribeAsState so the panel recomposes on every emission. The zoom container and video
 * renderer are Android views hosted through AndroidView; initZoomableView and initTextureView keep
 * them in remembered state so the zoom reset can reach them, and pass the renderer to the view
 * model. Overlays picked by the video state are stacked over the video in a 16:9 box, and the
 * controls below route taps to the view model or the caller's callbacks.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.text.Html
import android.view.ViewTreeObserver
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rxjava2.subscribeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.pipe.TextureViewRenderer
import com.taldalio.mikucare.ui.views.ZoomableViewGroup

/**
 * Live video panel of the monitor screen: the zoomable video, the overlay for the current video
 * state, the status label and the controls row. A null view model leaves every stream at its
 * start value and every control without effect.
 *
 * Every composable lambda in this file captures a value: a capture-free one would make the Compose
 * compiler generate ComposableSingletons$LiveVideoViewKt, the class ComposableSingletons.kt
 * already declares.
 */
@Composable
fun LiveVideoView(
    viewModel: MonitorViewModelV2?,
    onSettingsClick: () -> Unit,
    onFullscreenClick: () -> Unit,
    onRecordingsClick: () -> Unit,
) {
    // A null videoState matches none of the overlay branches below and counts as not online.
    val videoState = viewModel?.videoState()?.subscribeAsState(MonitorViewModelV2.VIDEO_STATE_LOADING)?.value
    val statusText = viewModel?.statusIndicator()?.subscribeAsState("")?.value ?: ""
    val pinchToZoom = viewModel?.enablePinchToZoom()?.subscribeAsState(false)?.value ?: false
    val data = viewModel?.data()?.subscribeAsState(LiveVideoDataModel(null, false, null, false, false, 0))?.value
    // Both holders survive recomposition and stay null until their Android view is created, so
    // every use goes through a safe call.
    val zoomLayout = remember { mutableStateOf<ZoomableViewGroup?>(null) }
    val remoteVideoView = remember { mutableStateOf<TextureViewRenderer?>(null) }

    // A device change resets the zoom, so the new camera starts unzoomed.
    DisposableEffect(viewModel) {
        // Keying the effect on viewModel disposes the old subscription and subscribes again when
        // the view model instance changes; with no view model nothing is subscribed and onDispose
        // has nothing to release.
        val disposable = viewModel?.resetZoom()?.subscribe { zoomLayout.value?.reset() }
        onDispose { disposable?.dispose() }
    }

    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.JetBlack))) {
        // The height follows from the full width at 16:9, e.g. 360 px wide gives 202.5 px high;
        // every child below is stacked over the video in declaration order.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            // The factory only sees pinchToZoom when the view is created; update runs again on
            // recomposition, so a new value enables or disables the existing zoom container.
            AndroidView(
                factory = ZoomableViewFactory(zoomLayout, pinchToZoom, remoteVideoView, viewModel),
                modifier = Modifier.fillMaxSize(),
                update = { it.isEnabled = pinchToZoom }
            )
            // Until the video is online the last blurred still frame, if any, covers the renderer.
            if (videoState != MonitorViewModelV2.VIDEO_STATE_ONLINE) {
                data?.lastStillFrame?.let {
                    Image(it.asImageBitmap(), "", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            // The four no-video states get a reconnect overlay that calls reboot on the view
            // model, and the no-microphone state gets a settings overlay; LOADING, ONLINE and any
            // other value get none.
            when (videoState) {
                MonitorViewModelV2.VIDEO_STATE_OFFLINE,
                MonitorViewModelV2.VIDEO_STATE_DISCONNECTED,
                MonitorViewModelV2.VIDEO_STATE_UNABLE_TO_CONNECT,
                MonitorViewModelV2.VIDEO_STATE_VIDEO_DISCONNECTED -> NoVideoView(videoState) { viewModel?.reboot() }
                MonitorViewModelV2.VIDEO_STATE_NO_MICROPHONE -> NoMicrophoneView(onSettingsClick)
            }
            // Declared last, the status text is drawn above the still frame and any overlay.
            Text(
                text = statusText,
                modifier = Modifier.align(Alignment.TopStart).padding(10.dp),
                color = colorResource(R.color.PureWhite),
                style = MikuTextStyle.textBodySmM
            )
        }
        ControlsView(viewModel, onFullscreenClick, onRecordingsClick)
    }
}

/**
 * Shown only while the device is in standby; the button takes it out of standby.
 */
@Composable
fun StandbyView(viewModel: MonitorViewModelV2?, onClick: () -> Unit) {
    // A null view model counts as not in standby, so the panel is then never shown.
    val standby = viewModel?.standby()?.subscribeAsState(false)?.value ?: false
    if (!standby) return
    Column(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.JetBlack)).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, content = ComposableSingletons.LiveVideoViewKt.lambda_7)
        TextButton(onClick = onClick, content = ComposableSingletons.LiveVideoViewKt.lambda_6)
    }
}

/**
 * Stores the zoom container, lets pinches zoom it only when the device allows it, and gives it
 * its measured size as content size once the first layout pass is done.
 */
fun initZoomableView(zoomLayoutState: MutableState<ZoomableViewGroup?>, pinchToZoom: Boolean, group: ZoomableViewGroup) {
    // The state is set first, so the zoom reset can reach the container even before its first
    // layout pass.
    zoomLayoutState.value = group
    group.isEnabled = pinchToZoom
    // The listener removes itself on its first call, so the content size is taken once from the
    // first measured size; later size changes do not update it.
    group.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            group.viewTreeObserver.removeOnGlobalLayoutListener(this)
            group.setContentSize(group.measuredWidth, group.measuredHeight)
        }
    })
}

/**
 * Stores the renderer and hands it to the view model, which passes it on to the peer connection.
 * Its id lets the monitor fragment find it for the screenshot.
 */
fun initTextureView(rendererState: MutableState<TextureViewRenderer?>, viewModel: MonitorViewModelV2?, renderer: TextureViewRenderer) {
    renderer.id = R.id.remote_video_view
    rendererState.value = renderer
    // With a null view model the renderer is still stored but is not handed on.
    viewModel?.setRemoteVideoView(renderer)
}

/**
 * Fills the video box with the text for the given state, centred above a reconnect button that
 * runs onReconnectClick; DISCONNECTED shares the else text.
 */
@Composable
private fun NoVideoView(videoState: Int, onReconnectClick: () -> Unit) {
    // Same texts per state as the first monitor screen.
    val textRes = when (videoState) {
        MonitorViewModelV2.VIDEO_STATE_VIDEO_DISCONNECTED -> R.string.monitor_video_disconnected
        MonitorViewModelV2.VIDEO_STATE_UNABLE_TO_CONNECT -> R.string.monitor_unable_to_connect
        MonitorViewModelV2.VIDEO_STATE_OFFLINE -> R.string.monitor_miku_is_offline
        else -> R.string.monitor_miku_disconnected
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = stringResource(textRes), color = colorResource(R.color.PureWhite), style = MikuTextStyle.textBodyR)
        ControlButton(onReconnectClick, "Reconnect")
    }
}

/**
 * Centred message and Settings button for the no-microphone state; the 20 dp padding keeps the
 * text away from the edges of the video box.
 */
@Composable
private fun NoMicrophoneView(onSettingsClick: () -> Unit) {
    // The string carries HTML; only its text is shown, and the button opens the app settings.
    val text = Html.fromHtml(stringResource(R.string.monitor_no_microphone)).toString()
    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = text, color = colorResource(R.color.PureWhite), style = MikuTextStyle.textBodyR)
        ControlButton(onSettingsClick, "Settings")
    }
}

/**
 * Reads the mute, microphone and alarm states to label the toggles and shows the talk bar only
 * while the microphone is on. Each action gets the nullable view model, so the buttons still
 * render without one.
 */
@Composable
private fun ControlsView(viewModel: MonitorViewModelV2?, onFullscreenClick: () -> Unit, onRecordingsClick: () -> Unit) {
    // The audio mode "off" means muted; a missing view model yields null, which is not "off", so
    // the button then reads Mute.
    val muted = viewModel?.audioMode()?.subscribeAsState("off")?.value == "off"
    val talking = viewModel?.microphone()?.subscribeAsState(false)?.value ?: false
    val alarmsOn = viewModel?.alarms()?.subscribeAsState(false)?.value ?: false
    // Talking runs a 30 second countdown bar, restarted each time the microphone turns on.
    val talkProgress = remember { AnimatableProgressState() }
    // The effect restarts on every change of talking: a switch to true runs play again, and a
    // switch to false cancels the running effect while the bar below is removed.
    LaunchedEffect(talking) {
        if (talking) talkProgress.play()
    }
    Column {
        if (talking) {
            // The state's progress is on a 0 to 100 scale, so 25 becomes 0.25, a quarter-filled
            // bar.
            LinearProgressIndicator(progress = talkProgress.progress / 100f, modifier = Modifier.fillMaxWidth())
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // These labels name what a tap will do, so they show the opposite of the current
            // state: Unmute while muted, Stop while talking.
            ControlButton(MuteAction(viewModel), if (muted) "Unmute" else "Mute")
            ControlButton(MicAction(viewModel), if (talking) "Stop" else "Talk")
            ControlButton(ScreenshotAction(viewModel), ComposableSingletons.LiveVideoViewKt.lambda_4)
            ControlButton(onFullscreenClick, ComposableSingletons.LiveVideoViewKt.lambda_5)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            ControlButton(PlaylistAction(onRecordingsClick), "Recordings")
            ControlButton(AlarmsAction(viewModel), if (alarmsOn) "Alarms On" else "Alarms Off")
            ControlButton(StandbyAction(viewModel), "Standby")
        }
    }
}

@Composable
private fun ControlButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    TextButton(onClick = onClick, content = content)
}

/**
 * Overload for text buttons: every text control uses the same white small-medium style.
 */
@Composable
private fun ControlButton(onClick: () -> Unit, text: String) {
    TextButton(onClick = onClick) {
        Text(text = text, color = colorResource(R.color.PureWhite), style = MikuTextStyle.textBodySmM)
    }
}
