/*
 * Extracts the success flag from a notification settings response as a function value.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.services.responses.NotificationSettingsResponse

internal object SuccessGetter : (NotificationSettingsResponse) -> Boolean {
    override fun invoke(response: NotificationSettingsResponse): Boolean {
        return response.success
    }
}
