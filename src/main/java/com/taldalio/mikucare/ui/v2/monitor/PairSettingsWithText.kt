/*
 * Combines nullable settings and text into an android.util.Pair, passing any nulls into the pair
 * as given.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.util.Pair
import com.taldalio.mikucare.models.NotificationSettings

internal object PairSettingsWithText : (NotificationSettings?, String?) -> Pair<NotificationSettings, String> {
    override fun invoke(settings: NotificationSettings?, text: String?): Pair<NotificationSettings, String> {
        return Pair(settings, text)
    }
}
