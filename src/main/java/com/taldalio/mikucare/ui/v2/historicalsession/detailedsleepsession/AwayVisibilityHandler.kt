/*
 * Maps a boolean away flag onto two views, showing both or setting both GONE together; a null
 * spacer view is skipped.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import android.view.View

internal class AwayVisibilityHandler(
    private val awaySpaceView: View?,
    private val awayView: View,
) : (Boolean) -> Unit {

    override fun invoke(showAway: Boolean) {
        if (showAway) {
            awaySpaceView?.visibility = View.VISIBLE
            awayView.visibility = View.VISIBLE
        } else {
            awaySpaceView?.visibility = View.GONE
            awayView.visibility = View.GONE
        }
    }
}
