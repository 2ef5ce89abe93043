/*
 * Exposes choose_plan to page JavaScript, which calls the onChoosePlan callback.
 */
package com.taldalio.mikucare.viewmodels

import android.webkit.JavascriptInterface

/**
 * Bridge exposed to the web page's JavaScript.
 */
class WebAppInterface(val onChoosePlan: () -> Unit) {
    @JavascriptInterface
    fun choose_plan(name: String, jsonParams: String) {
        onChoosePlan()
    }
}
