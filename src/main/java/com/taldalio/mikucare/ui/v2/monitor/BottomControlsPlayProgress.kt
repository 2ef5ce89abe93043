/*
 * Suspending wrapper that runs play on the given progress state and returns when play returns.
 */
package com.taldalio.mikucare.ui.v2.monitor

private suspend fun playProgressAnimation(animatableProgressState: AnimatableProgressState) {
    animatableProgressState.play()
}
