/*
 * Reads the alarmTone flag from a NotificationSettings object as a function value.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.NotificationSettings

internal object AlarmToneGetter : (NotificationSettings) -> Boolean {
    override fun invoke(settings: NotificationSettings): Boolean {
        return settings.alarmTone
    }
}
