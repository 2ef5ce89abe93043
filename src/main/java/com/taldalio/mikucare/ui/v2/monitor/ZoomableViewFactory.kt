/*
 * Each call with a Context creates a new ZoomableViewGroup that holds a new TextureViewRenderer.
 * It then passes the group and the renderer, together with the shared state holders, to the zoom
 * and texture init helpers.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.content.Context

import androidx.compose.runtime.MutableState

import com.taldalio.mikucare.pipe.TextureViewRenderer
import com.taldalio.mikucare.ui.views.ZoomableViewGroup

class ZoomableViewFactory(
    private val zoomLayout: MutableState<ZoomableViewGroup?>,
    private val pinchToZoomValue: Boolean,
    private val remoteVideoView: MutableState<TextureViewRenderer?>,
    private val viewModel: MonitorViewModelV2?,
) : (Context) -> ZoomableViewGroup {
    override fun invoke(context: Context): ZoomableViewGroup {
        val renderer = TextureViewRenderer(context)
        return ZoomableViewGroup(context).apply {
            // The renderer is added as a child before either init helper runs, so both helpers see
            // it already inside the group.
            addView(renderer)
            initZoomableView(zoomLayout, pinchToZoomValue, this)
            initTextureView(remoteVideoView, viewModel, renderer)
        }
    }
}
