/*
 * Shows past sleep sessions in a Compose tree hosted inside an inflated layout. onCreateView
 * creates a new HistoricalSessionViewModel and feeds its dataModel stream to two consumers: the
 * Compose root, which starts from LOADING, and a subscription registered with addDisposable that
 * shows or dismisses a spinner. Selecting a session starts AnalyticsActivityV2 with the current
 * device id and the session id. The membership prompt asks the hosting MikuActivity for its
 * subscription page.
 */
package com.taldalio.mikucare.ui.v2.historicalsession

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.rxjava2.subscribeAsState
import androidx.compose.ui.platform.ComposeView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.libs.LoadedValue
import com.taldalio.mikucare.ui.dialogs.Spinner
import com.taldalio.mikucare.ui.fragments.MikuFragment
import com.taldalio.mikucare.ui.views.AnalyticsHeaderView
import com.taldalio.mikucare.ui.activities.MikuActivity
import com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession.AnalyticsActivityV2

class HistoricalSessionFragment : MikuFragment() {

    internal lateinit var viewModel: HistoricalSessionViewModel
    private var analyticsHeaderView: AnalyticsHeaderView? = null

    @Override
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Each onCreateView call replaces the view model, so the Compose tree and spinner
        // subscription below always bind to the newest instance.
        viewModel = HistoricalSessionViewModel(application())
        val view: View = inflater.inflate(R.layout.fragment_historical_session, container, false)
        analyticsHeaderView = view.findViewById(R.id.view_analytics_header)
        view.findViewById<ComposeView>(R.id.compose_view_root).setContent {
            HistoricalSessionView.HistoricalSessionViewRoot(
                    loadedValue = viewModel.dataModel.subscribeAsState(initial = LoadedValue.LOADING).value,
                    onSleepSessionSelect = ::onSessionClick,
                    onMikuMembershipClick = ::onLockClick
            )
        }

        // startWith emits LOADING first, so the spinner appears at once and is dismissed on the
        // first value that is not LOADING.
        addDisposable(
                viewModel.dataModel
                        .startWith(LoadedValue.LOADING)
                        .subscribe { value ->
                            if (value is LoadedValue.LOADING) Spinner.showSpinner(requireActivity()) else Spinner.dismissSpinner()
                        }
        )
        return view
    }

    private fun onSessionClick(sessionId: Int) {
        val intent = Intent(requireContext(), AnalyticsActivityV2::class.java)
        val bundle = Bundle()
        // The extras keys are plain strings, so AnalyticsActivityV2 must read exactly these keys.
        bundle.putString("INTENT_KEY_DEVICE_ID", viewModel.currentDeviceId());
        bundle.putInt("INTENT_KEY_SESSION_ID", sessionId)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * If the fragment is detached or its host is not a MikuActivity, the tap does nothing.
     */
    private fun onLockClick() {
        (activity as? MikuActivity)?.launchSubscriptionPage(null)
    }


    companion object {
        fun newInstance(): HistoricalSessionFragment {
            return HistoricalSessionFragment()
        }
    }
}
