/*
 * Five-argument factory that puts an analytics type, an app state string and three Boolean flags
 * into one AnalyticsTypeStateAlert.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession.AnalyticsViewModelV2.AnalyticsTypeStateAlert
import kotlin.Function5

internal object AnalyticsTypeStateAlertFactory:
    Function5<Int, String, Boolean, Boolean, Boolean, AnalyticsTypeStateAlert> {
    /**
     * Arguments pass through by position, and the three Booleans share one type, so a swapped
     * setupComplete, ccaKey or mdmKey still compiles.
     */
    override fun invoke(
            analyticsType: Int,
            appState: String,
            setupComplete: Boolean,
            ccaKey: Boolean,
            mdmKey: Boolean) =
            AnalyticsTypeStateAlert(analyticsType, appState, setupComplete, ccaKey, mdmKey)
}
