/*
 * Base activity for the app's screens. It starts the application's service when the window gains
 * focus and no peer connection client exists. It counts quick taps to open a debug screen. It also
 * sends the user to a manage or subscribe page based on a device subscription lookup. Rx work
 * passed to addDisposable is held in one CompositeDisposable, which is cleared on destroy.
 * launchSubscriptionPage shows a spinner, runs the lookup from the private ViewModel on an IO
 * thread, and handles the result on the main thread.
 */
package com.taldalio.mikucare.ui.activities

import android.content.Intent
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.ui.dialogs.Spinner
import com.taldalio.mikucare.ui.v2.careplussubscription.CarePlusSubscribeActivity
import com.taldalio.mikucare.ui.v2.managesubscription.ManageSubscribeActivity
import com.taldalio.mikucare.viewmodels.MikuViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime
import timber.log.Timber

abstract class MikuActivity
: AppCompatActivity() {
    companion object {
        const val MAX_TOUCHES = 8
        const val TOUCH_DURATION = 4000
    }

    // Built on first access, which is the first launchSubscriptionPage call.
    private val viewModel: ViewModel by lazy {
        ViewModel(application())
    }

    private val compositeDisposable = CompositeDisposable()
    private var touchCount = 0
    private var touchStart: Long = 0

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Timber.d("miku window focus changed")
        if (hasFocus && application().peerConnectionClient() == null) {
            application().startService()
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        @Suppress("MoveVariableDeclarationIntoWhen")
        val action = event.action

        when (action) {
            MotionEvent.ACTION_UP -> {
                val now = System.currentTimeMillis()
                // The window is measured from the first tap. Taps at 0, 500 and so on up to 3500
                // ms bring the count to 8. A tap at 4100 ms instead resets the count to 1 and
                // starts a new window.
                if (touchStart == 0L || now - touchStart > TOUCH_DURATION) {
                    touchCount = 1
                    touchStart = now
                } else {
                    touchCount++
                }

                // Because this checks for equality, the debug screen opens once per window; a
                // ninth quick tap does not reopen it.
                if (isDebuggable() && touchCount == MAX_TOUCHES) {
                    startDebugActivity()
                }
            }
        }

        return super.dispatchTouchEvent(event)
    }

    // Subclasses override this to return false and turn off the tap-count debug entry.
    protected open fun isDebuggable(): Boolean {
        return true
    }

    fun addDisposable(disposable: Disposable?) {
        // A null argument throws NullPointerException here.
        compositeDisposable.add(disposable!!)
    }

    fun application(): MikuApplication {
        return (application as MikuApplication)
    }


    private fun startDebugActivity() {
        startActivity(Intent(this, DebugActivity::class.java))
    }

    fun launchSubscriptionPage(lockName: String? = null) {
        Spinner.showSpinner(this)
        addDisposable(
            viewModel.hasActiveSubscription
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Spinner.dismissSpinner()
                    if (lockName != null) {
                        application().analytics().logEvent("choose_plan",  mapOf("type" to lockName))
                    }
                    if (it) {
                        startActivity(Intent(this, ManageSubscribeActivity::class.java))
                    } else {
                        startActivity(Intent(this, CarePlusSubscribeActivity::class.java))
                    }

                }, {
                    // A failure only logs and hides the spinner; no page is opened.
                    Timber.e("error handler: %s", it.localizedMessage)
                    Spinner.dismissSpinner()
                })
        )
    }
    private class ViewModel(application: MikuApplication) : MikuViewModel(application) {
        val hasActiveSubscription: Single<Boolean> = client.getDeviceSubscriptions(
            repository.currentDevice.deviceId,
            "android"
        ).map {
            // A subscription counts as active when active_subscription is non-blank and, if an
            // expiry is given, that expiry is after now. For example, a non-blank plan that
            // expired yesterday maps to false.
            if (it.expiryTimeMillis != null) {
                val expiryTime = DateTime(it.expiryTimeMillis.toLong())
                it.active_subscription.isNotBlank() && expiryTime.isAfterNow
            } else {
                it.active_subscription.isNotBlank()
            }
        }
    }
}
