/*
 * Builds the subscription management screen. An action-bar spinner lists devices, and a Compose
 * body renders the view model's state. Three view model streams drive the UI: device names rebuild
 * the spinner adapter, the device index moves the selection, and the data model recomposes the
 * body. Compose callbacks and spinner picks call back into the view model. A buy event launches
 * billing through the inherited billing client. The view model must exist before any subscription.
 */
package com.taldalio.mikucare.ui.v2.managesubscription

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rxjava2.subscribeAsState
import androidx.compose.ui.platform.ComposeView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.ui.v2.billing.BillingActivity
import com.taldalio.mikucare.ui.v2.cancelmembership.CancelMembershipActivity

class ManageSubscribeActivity: BillingActivity() {
    private lateinit var viewModel: ManageSubscribeViewModel

    override fun isDebuggable(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.compose_view_layout)
        supportActionBar?.apply {
            setCustomView(R.layout.view_spinner)
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        // The spinner comes from the custom action-bar view set just above, so this lookup must
        // follow setCustomView.
        val spinner: Spinner = findViewById(R.id.spinner)
        viewModel = ManageSubscribeViewModel(application())
        // Each emission installs a fresh adapter. User picks aren't reported until the first index
        // emission attaches the listener.
        addDisposable(viewModel.deviceNames().subscribe { deviceNameList ->
            ArrayAdapter(
                this@ManageSubscribeActivity,
                android.R.layout.simple_spinner_item,
                deviceNameList
            ).also { adapter ->
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner.adapter = adapter
            }
        })
        addDisposable(viewModel.deviceIndexChanged().subscribe { deviceIndex ->
            // Detach the listener so a programmatic selection isn't reported back as a user choice
            spinner.onItemSelectedListener = null
            // Passing false selects without animation.
            spinner.setSelection(deviceIndex, false)
            spinner.onItemSelectedListener = deviceSelectedListener
        })
        findViewById<ComposeView>(R.id.compose_view_root).apply {
            setContent {
                // Until the stream emits, a default data model is shown. Each later emission
                // recomposes the body.
                val dataModel by viewModel.dataModel.subscribeAsState(ManageSubscribeDataModel())
                ManageSubscribeView.ManageSubscribeRoot(
                    dataModel,
                    switchToYearlyClick = { viewModel.switchToYearly() },
                    onSelectClick = { viewModel.selectPlan() },
                    onYearlySelected = { viewModel.selectYear(it) },
                    onSubscribeTypeSelected = { viewModel.selectSubscribeType(it) },
                    cancelMembershipListener = { startActivity(Intent(this@ManageSubscribeActivity, CancelMembershipActivity::class.java)) },
                    onManageAccountClick = {
                        val myWebLink = Intent(Intent.ACTION_VIEW)
                        myWebLink.data = Uri.parse("https://accounts.example")
                        startActivity(myWebLink)
                    },
                    onDismissError = { viewModel.dismissError() }
                )
            }
        }
        // The observer is bound to this activity's lifecycle. Null params are ignored, so no
        // billing flow starts.
        viewModel.buyEvent.observe(this) { params ->
            params?.run { billingClientLifecycle.launchBillingFlow(this@ManageSubscribeActivity, this) }
        }
    }

    /**
     * This is a property initializer, so the listener is non-null by the time the index
     * subscription assigns it. The position is the index into the adapter's device name list.
     */
    private val deviceSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            viewModel.selectDevice(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    override fun onDestroy() {
        // The view model is released before the activity's own teardown runs.
        viewModel.onDestroy()
        super.onDestroy()
    }
}
