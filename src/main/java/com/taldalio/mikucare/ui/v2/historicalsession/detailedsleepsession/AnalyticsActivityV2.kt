/*
 * Sets up the detailed sleep session screen. It reads a device id and a session id from the
 * launching intent and builds AnalyticsViewModelV2 from them, then binds the model's streams to a
 * Compose root and a classic AnalyticsView. Both the Compose content and SpinnerDismissHandler
 * observe viewModel.dataModel, so the loading spinner closes once that model leaves LOADING. Every
 * subscription made outside Compose is registered through addDisposable, and most of them switch
 * to the main thread before touching views. onDestroy hands teardown to the view model before the
 * superclass runs.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.rxjava2.subscribeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.jakewharton.rxbinding2.view.RxView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.libs.LoadedValue
import com.taldalio.mikucare.ui.activities.MikuActivity
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment
import com.taldalio.mikucare.ui.dialogs.Spinner

import io.reactivex.android.schedulers.AndroidSchedulers

import timber.log.Timber

class AnalyticsActivityV2 : MikuActivity() {

    companion object {
        private const val TAG = "AnalyticsActivity"
        const val INTENT_KEY_DEVICE_ID = "INTENT_KEY_DEVICE_ID"
        const val INTENT_KEY_SESSION_ID = "INTENT_KEY_SESSION_ID"
    }

    /**
     * Assigned in onCreate before any stream is read. onDestroy reads it unconditionally, so it
     * throws if onCreate stopped before the assignment.
     */
    private lateinit var viewModel: AnalyticsViewModelV2
    /**
     * Nullable because findViewById can return null for this id. Every use goes through ?., so a
     * missing view turns each update into a no-op.
     */
    private var analyticsView: AnalyticsView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics_v2)

        val composeViewRoot = findViewById<ComposeView>(R.id.compose_view_root)

        supportActionBar?.setTitle(R.string.sleep_session_title_sleep_session)

        val app = application()
        // The !! makes a missing device id fail right here, while a missing session id silently
        // becomes 0.
        val deviceId = intent.getStringExtra(INTENT_KEY_DEVICE_ID)!!
        val sessionId = intent.getIntExtra(INTENT_KEY_SESSION_ID, 0)
        viewModel = AnalyticsViewModelV2(app, this, deviceId, sessionId)

        composeViewRoot.setContent {
            val dataModel = viewModel.dataModel

            // subscribeAsState starts from LOADING, so the first composition shows the loading
            // state before the observable emits anything.
            val result = dataModel
                .subscribeAsState(LoadedValue.LOADING)

            DetailedSleepSessionView.DetailedSleepSessionViewRoot(
                loadedValue = result.value,
                modifier = Modifier.background(color = colorResource(R.color.JetBlack))
                    .padding(16.dp)
            )
        }

        // The spinner stays until the data model leaves the loading state
        Spinner.showSpinner(this)
        // The spinner is shown before this subscription. A value that arrives at once and is not
        // LOADING then dismisses a spinner that already exists, instead of running before it is
        // shown.
        addDisposable(viewModel.dataModel.subscribe(SpinnerDismissHandler))

        analyticsView = findViewById<AnalyticsView>(R.id.activity_analytics_view)
        analyticsView?.updateViewModel(viewModel)

        addDisposable(
            viewModel.showError()
                .subscribe { message ->
                    val dialogFragment = MikuDialogFragment()
                    dialogFragment.setMessage(message)
                    dialogFragment.setPositiveButton(getString(android.R.string.ok))
                    dialogFragment.show(supportFragmentManager, "ErrorDialogFragment")
                }
        )

        addDisposable(
            viewModel.currentValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { value ->
                    Timber.d("update current value to: %s", value)
                    // The value is rounded half up before display. For example, 36.4 becomes "36"
                    // and 36.5 becomes "37".
                    analyticsView?.updateCurrentValue(Math.round(value).toString())
                }
        )

        val viewAwaySpace = findViewById<View>(R.id.view_away_space)
        val viewAway = findViewById<View>(R.id.view_away)
        val awayStateHandler = AwayVisibilityHandler(viewAwaySpace, viewAway)
        addDisposable(
            viewModel.showAway()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(awayStateHandler)
        )
        // Only this stream and chartData make the analytics view visible; the other updates leave
        // its visibility unchanged.
        addDisposable(
            viewModel.analyticsTypeStateAlert()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { typeStateAlert ->
                    analyticsView?.visibility = View.VISIBLE
                    analyticsView?.updateTypeStateAlert(typeStateAlert)
                }
        )
        addDisposable(
            viewModel.timeRange()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { timeRange ->
                    analyticsView?.updateTimeRange(timeRange)
                }
        )
        // This stream feeds the same updateTimeRange as timeRange(), so whichever of the two
        // emitted last decides the range shown.
        addDisposable(
            viewModel.bufferedTimeRange()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { timeRange ->
                    analyticsView?.updateTimeRange(timeRange)
                }
        )
        addDisposable(
            viewModel.timeSpan()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { timeSpan ->
                    analyticsView?.updateTimeSpan(timeSpan)
                }
        )
        addDisposable(
            viewModel.chartData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { chartData ->
                    analyticsView?.visibility = View.VISIBLE
                    analyticsView?.updateAnalytics(chartData)
                }
        )
        addDisposable(
            viewModel.analyticsTypeAndTemperatureUnit()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { analyticsTypeAndTemperatureUnit ->
                    analyticsView?.updateAnalyticsTypeAndTemperatureUnit(analyticsTypeAndTemperatureUnit)
                }
        )
        val viewNoAccess = findViewById<View>(R.id.view_no_access)
        val noAccessHandler = NoAccessVisibilityHandler(viewNoAccess)
        // Unlike most streams here, this one is not moved to the main thread before
        // NoAccessVisibilityHandler changes view visibility.
        addDisposable(
            viewModel.noAccess()
                .subscribe(noAccessHandler)
        )
        // The back button sits inside the no-access view, so it is only reachable while that view
        // is visible, and tapping it closes the screen.
        addDisposable(
            RxView
                .clicks(viewNoAccess.findViewById<View>(R.id.button_back) as Button)
                .subscribe { finish() }
        )
    }

    override fun onDestroy() {
        // The view model is torn down before the superclass's own destroy work runs.
        viewModel.onDestroy()

        super.onDestroy()
    }

    override fun isDebuggable(): Boolean {
        return false
    }
}
