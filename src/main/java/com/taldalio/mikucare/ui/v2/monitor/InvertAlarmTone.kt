/*
 * Builds a new NotificationSettings from the given one with only alarmTone flipped; the first
 * argument is ignored.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.NotificationSettings

internal object InvertAlarmTone : (Boolean?, NotificationSettings) -> NotificationSettings {
    override fun invoke(first: Boolean?, settings: NotificationSettings): NotificationSettings {
        return with(settings) {
            // Values are passed by position, so this order must match the constructor's parameter
            // order.
            NotificationSettings(
                onMovement,
                onNoMovement,
                onSound,
                onAsleepAwake,
                onOffline,
                !alarmTone,
                onAsleep,
                onAwake
            )
        }
    }
}
