/*
 * Notification summary with a display flag, color, unread, total, standard and priority counts,
 * plus grouped notifications; the snake_case field names match the JSON keys directly.
 */
package com.taldalio.mikucare.services.responses;

import java.util.ArrayList;
import java.util.List;

public class MikucareNotificationCountResponse {

    public boolean display;
    public String color;
    public int unread_count;
    public int total_count;
    public int standard_count;
    public int priority_count;
    public List<MikucareNotifications> notifications = new ArrayList<>();

}
