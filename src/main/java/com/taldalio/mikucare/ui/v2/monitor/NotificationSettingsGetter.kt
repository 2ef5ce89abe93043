/*
 * Extracts the NotificationSettings carried by a settings response, so a stream can map responses
 * to settings objects.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.NotificationSettings
import com.taldalio.mikucare.services.responses.NotificationSettingsResponse

internal object NotificationSettingsGetter : (NotificationSettingsResponse) -> NotificationSettings {
    override fun invoke(response: NotificationSettingsResponse): NotificationSettings {
        return response.notificationSettings
    }
}
