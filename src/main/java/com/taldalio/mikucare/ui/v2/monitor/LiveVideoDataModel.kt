/*
 * Holds one immutable snapshot of live video state; nullable fields may carry no value yet.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.graphics.Bitmap

data class LiveVideoDataModel(
    val lastFrameTime: Long?,
    val hasConnected: Boolean,
    val lastStillFrame: Bitmap?,
    val isOffline: Boolean,
    val isConnected: Boolean,
    val fps: Int?
)
