/*
 * Wraps nullable settings and text into an android.util.Pair without checking either for null, the
 * same as PairSettingsWithText.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.util.Pair
import com.taldalio.mikucare.models.NotificationSettings

internal object PairSettingsWithTextSecond : (NotificationSettings?, String?) -> Pair<NotificationSettings, String> {
    override fun invoke(settings: NotificationSettings?, text: String?): Pair<NotificationSettings, String> {
        return Pair(settings, text)
    }
}
