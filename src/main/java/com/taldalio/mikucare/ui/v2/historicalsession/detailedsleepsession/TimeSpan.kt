/*
 * Pairs each selectable time window with its length in minutes and the string resource used as its
 * label.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import com.taldalio.mikucare.R

enum class TimeSpan(val minutesNum: Int, val textRes: Int) {
    MINUTE_30(30, R.string.analytics_30m),
    HOUR_1(60, R.string.analytics_1h),
    HOUR_4(240, R.string.analytics_4h),
    HOUR_12(720, R.string.analytics_12h),
    HOUR_24(1440, R.string.analytics_24h),
}
