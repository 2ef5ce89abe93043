/*
 * Requests a notification count for a string pair. Alongside the pair it sends the platform name,
 * device model, OS release, a fixed version string, the manufacturer and the current locale
 * language. Errors go through the view model's ErrorHandlerFunction via onErrorResumeNext, so the
 * returned single can resume instead of failing.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.os.Build
import android.util.Pair
import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.services.responses.MikucareNotificationCountResponse
import io.reactivex.SingleSource
import timber.log.Timber
import java.util.Locale

internal class FetchNotifications(
    private val application: MikuApplication,
    private val viewModel: MonitorViewModelV2
) : (Pair<String, String>) -> SingleSource<out MikucareNotificationCountResponse> {

    override fun invoke(pair: Pair<String, String>): SingleSource<out MikucareNotificationCountResponse> {
        Timber.d("fetch notifications from monitor: %s", pair.first)
        return application.mikucareClient().getNotificationCount(
            pair.first,
            pair.second,
            "android",
            Build.MODEL,
            Build.VERSION.RELEASE,
            "1.4.1",
            Build.MANUFACTURER,
            Locale.getDefault().language
        ).onErrorResumeNext(viewModel.ErrorHandlerFunction())
    }
}
