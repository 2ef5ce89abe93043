/*
 * Hosts the detailed sleep session screen by inflating a layout as a ComposeView and setting its
 * Compose content.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.ui.fragments.MikuFragment

class DetailedSleepSessionFragment : MikuFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the inflated root is not a ComposeView, the as? cast yields null and onCreateView
        // returns no view.
        val composeView = inflater.inflate(R.layout.compose_view_layout, container, false) as? ComposeView
        composeView?.setContent {
            DetailedSleepSessionViewRootPreview()
        }
        return composeView
    }

    companion object {
        fun newInstance() = DetailedSleepSessionFragment()
    }
}
