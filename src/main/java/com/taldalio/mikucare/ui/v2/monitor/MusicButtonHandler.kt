/*
 * Logs a music button event and toggles the playlist: playing true deactivates it, and false
 * activates it.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.MikuApplication

class MusicButtonHandler(
    private val application: MikuApplication,
    private val viewModel: MonitorViewModelV2
) : (Boolean?) -> Unit {
    override fun invoke(playing: Boolean?) {
        application.analytics().logEvent("Monitor_Button_Music")
        // A null argument throws.
        viewModel.repository.setPlaylistActive(!playing!!)
    }
}
