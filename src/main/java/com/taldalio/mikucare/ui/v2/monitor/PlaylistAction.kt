/*
 * Callback that forwards each invocation to the wrapped playlist click lambda.
 */
package com.taldalio.mikucare.ui.v2.monitor

class PlaylistAction(private val onPlaylistClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        onPlaylistClick.invoke()
    }
}
