/*
 * Turns a device id into a stream of (device id, token) pairs built from the application's token
 * source. Each token from cognitoToken() is paired with the id captured when this function was
 * called. Token errors are logged as they pass but are not caught, so they still reach the
 * subscriber.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.util.Pair

import com.taldalio.mikucare.MikuApplication

import io.reactivex.ObservableSource

class MonitorViewModelV2Lambda126(
    private val application: MikuApplication
) : Function1<String, ObservableSource<out Pair<String, String>>> {
    override fun invoke(currentDeviceId: String): ObservableSource<out Pair<String, String>> {
        // Builds the pairing function once per call so that every token is paired with this call's
        // device id.
        val toPair = MonitorViewModelV2Lambda126b(currentDeviceId)
        return application.cognitoToken()
            .doOnError { MonitorViewModelV2Lambda126a(it) }
            .map { toPair(it) }
    }
}
