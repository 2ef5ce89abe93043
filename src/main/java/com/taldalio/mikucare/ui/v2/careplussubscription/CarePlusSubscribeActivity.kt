/*
 * Hosts the Care+ subscription screen: an action-bar spinner of device names plus a Compose view,
 * both driven by CarePlusSubscribeViewModel. Rx streams from the view model fill the spinner, move
 * its selection and close the screen after a successful purchase, and each subscription is
 * registered through addDisposable. Callbacks from the Compose content and the spinner forward
 * into the view model. buyEvent hands billing parameters to billingClientLifecycle to start the
 * purchase flow.
 */
package com.taldalio.mikucare.ui.v2.careplussubscription

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.compose.runtime.rxjava2.subscribeAsState
import androidx.compose.ui.platform.ComposeView

import com.taldalio.mikucare.R
import com.taldalio.mikucare.ui.activities.HelpVideoActivity
import com.taldalio.mikucare.ui.v2.billing.BillingActivity

class CarePlusSubscribeActivity : BillingActivity() {
    /**
     * Assigned in onCreate before any subscription, so every stream and callback below relies on
     * it being set by then.
     */
    internal lateinit var viewModel: CarePlusSubscribeViewModel

    override fun isDebuggable(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.compose_view_layout)

        // Replaces the action bar title with a custom layout holding the spinner; the spinner
        // lookup below depends on this inflated view.
        supportActionBar?.run {
            setCustomView(R.layout.view_spinner)
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        val spinner = findViewById<Spinner>(R.id.spinner)

        viewModel = CarePlusSubscribeViewModel(application())
        // Each emission of names builds a new adapter, so the spinner's whole list is replaced.
        addDisposable(
            viewModel
                .deviceNames()
                .subscribe { names ->
                    val adapter =
                        ArrayAdapter(
                            this,
                            android.R.layout.simple_spinner_item,
                            names,
                        )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinner.adapter = adapter
                },
        )

        addDisposable(
            viewModel
                .deviceIndexChanged()
                .subscribe { index ->
                    // Detach the listener so the programmatic selection is not reported back to the view model
                    spinner.onItemSelectedListener = null
                    // Passing false skips the selection animation.
                    spinner.setSelection(index, false)
                    // This is the only place the listener is attached, so user picks are not
                    // forwarded until the view model has emitted an index at least once.
                    spinner.onItemSelectedListener = deviceSelectedListener
                },
        )

        findViewById<ComposeView>(R.id.compose_view_root).setContent {
            // Renders a default data model until the first emission arrives.
            val state = viewModel.dataModel.subscribeAsState(CarePlusSubscribeSelectionDataModel())
            CarePlusSubscribeView.CarePlusSubscribeRoot(
                dataModel = state.value,
                onYearlySelected = { isYearly -> viewModel.onYearlySelected(isYearly) },
                onSubscribeTypeSelected = { subscribeType -> viewModel.onSubscribeTypeSelected(subscribeType) },
                onPlayerClick = {
                    val intent = Intent(this, HelpVideoActivity::class.java)
                        .putExtra("com.taldalio.mikucare.title", title)
                        .putExtra("com.taldalio.mikucare.video_url", "https://storage.vendorcloud.example/Care-ADA-1080P-LQ.mp4")
                    startActivity(intent)
                },
                onSelectClick = {
                    viewModel.selectPlan()
                },
                onManageAccountClick = {
                    val browserIntent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://accounts.vendor.example"),
                        )
                    startActivity(browserIntent)
                },
                onDismissError = {
                    viewModel.dismissError()
                },
            )
        }

        addDisposable(
            viewModel
                .purchaseSuccess()
                .subscribe {
                    finish()
                },
        )

        // Null params are ignored; only a non-null value launches the billing flow on this
        // activity.
        viewModel.buyEvent.observe(this) { params ->
            if (params != null) {
                billingClientLifecycle.launchBillingFlow(this, params)
            }
        }
    }

    override fun onDestroy() {
        // View model cleanup runs before the superclass teardown.
        viewModel.onDestroy()
        super.onDestroy()
    }

    internal val deviceSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long,
            ) {
                // The spinner position is passed as the device index, matching the order of the
                // names given to the adapter.
                viewModel.selectDevice(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
}
