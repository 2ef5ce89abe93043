/*
 * Hosts the subscription management screen in a Compose view: onCreate builds a
 * SubscriptionDetailViewModel and renders SubscriptionDetailView from its dataModel stream. Clicks
 * for switching to yearly, upgrading and dismissing errors go to the view model, while cancel
 * opens CancelMembershipActivity. Buy events from the view model start a purchase through the
 * inherited billingClientLifecycle, and onDestroy passes destruction on to the view model.
 */
package com.taldalio.mikucare.ui.v2.subscriptiondetail

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.compose.runtime.rxjava2.subscribeAsState
import androidx.compose.ui.platform.ComposeView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.ui.v2.billing.BillingActivity
import com.taldalio.mikucare.ui.v2.cancelmembership.CancelMembershipActivity

class SubscriptionDetailActivity : BillingActivity() {

    override fun isDebuggable() = false

    /**
     * Set in onCreate; reading it earlier throws.
     */
    lateinit var viewModel: SubscriptionDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.compose_view_layout)

        // Set up the toolbar
        supportActionBar?.title = "Manage Care+ 30"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = SubscriptionDetailViewModel(application())

        findViewById<ComposeView>(R.id.compose_view_root).setContent {
            // Shows an empty SubscriptionDetailDataModel until the stream first emits, then
            // recomposes on each emission.
            val dataState = viewModel.dataModel.subscribeAsState(SubscriptionDetailDataModel())
            SubscriptionDetailView.SubscriptionDetailRoot(
                dataModel = dataState.value,
                switchToYearlyClick = { viewModel.switchToYearly() },
                cancelMembershipClick = {
                    startActivity(Intent(this, CancelMembershipActivity::class.java))
                },
                upgradeClick = { viewModel.upgrade() },
                onDismissError = { viewModel.dismissError() }
            )
        }

        // Launch the billing flow when the view model emits a buy event
        viewModel.buyEvent.observe(this) { it?.let{
            billingClientLifecycle.launchBillingFlow(this, it)
        } }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow goes through the back dispatcher, so it acts like the system back
            // button.
            onBackPressedDispatcher.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        viewModel.onDestroy()
        super.onDestroy()
    }
}
