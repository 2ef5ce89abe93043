/*
 * Runs the cancel-membership screen: onCreate builds a CancelMembershipViewModel, feeds its
 * dataModel stream into a Compose tree and sends the UI callbacks back to the view model. A second
 * stream from the view model emits a SKU id, which opens the Play Store subscription page.
 * onDestroy is forwarded to the view model.
 */
package com.taldalio.mikucare.ui.v2.cancelmembership

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.compose.runtime.rxjava2.subscribeAsState
import androidx.compose.ui.platform.ComposeView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.ui.activities.MikuActivity
import timber.log.Timber

class CancelMembershipActivity : MikuActivity() {

    lateinit var viewModel: CancelMembershipViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.compose_view_layout)
        supportActionBar?.title = "Cancel Membership"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = CancelMembershipViewModel(application())
        val composeView = findViewById<ComposeView>(R.id.compose_view_root)
        composeView.setContent {
            // The default CancelMembershipDataModel is the initial value, so the first frame shows
            // the LossAccess step with empty lists until the stream emits. Each later emission
            // recomposes the root.
            val modelState = viewModel.dataModel.subscribeAsState(CancelMembershipDataModel())
            CancelMembershipView.CancelMembershipRoot(
                dataModel = modelState.value,
                closePageClick = { onBackPressedDispatcher.onBackPressed() },
                toStepClick = { viewModel.toStepClick(it) },
                confirmCancelClick = { viewModel.confirmCancelSubscription() },
                contactSupportClick = {},
                submitReasonsClick = { viewModel.submitReasonClick() },
                cancelReasonClick = { viewModel.cancelReasonClick(it) },
                otherReasonChange = { viewModel.otherReasonChange(it) }
            )

        }
        // The subscription is registered with addDisposable. Each emitted skuId is formatted into
        // the URL with this app's package name and opened through an ACTION_VIEW intent.
        addDisposable(viewModel.openPlayStoreSubscriptions().subscribe { skuId ->
            Timber.i("Viewing subscriptions on the Google Play Store")
            val packageName = packageName
            val url = "https://play.google.com/store/account/subscriptions?product=%s&package=%s".format(
                skuId, packageName
            )
            Timber.d("subscriptions deep link url: %s", url)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow uses the same back path as closePageClick, and the result is
            // still left to super.
            android.R.id.home -> onBackPressedDispatcher.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The view model is notified before the activity's own teardown runs.
        viewModel.onDestroy()
        super.onDestroy()
    }

    override fun isDebuggable(): Boolean {
        return false
    }
}
