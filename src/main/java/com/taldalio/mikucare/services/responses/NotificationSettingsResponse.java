/*
 * Success flag plus the notification settings object, which is null until set.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.NotificationSettings;

public class NotificationSettingsResponse {
	
	public boolean success;
	public NotificationSettings notificationSettings;
}
