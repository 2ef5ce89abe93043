/*
 * Holds one Animatable float; play() moves it over time, and composables reading progress see each
 * animated frame's value and recompose as it changes.
 */
package com.taldalio.mikucare.ui.v2.monitor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween

/**
 * 30-second countdown progress bar controller
 */
class AnimatableProgressState(initialProgress: Float = 100f) {

    private val animatable = Animatable(initialProgress)

    val progress: Float
        get() = animatable.value

    suspend fun play() {
        // Snapping first restarts the run from 100, even if an earlier run stopped partway or
        // initialProgress held another value.
        animatable.snapTo(100f)
        animatable.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = 30_000,
            ),
        )
    }
}
