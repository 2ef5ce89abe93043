/*
 * Group of notification items, starting as an empty mutable list.
 */
package com.taldalio.mikucare.services.responses;

import java.util.ArrayList;
import java.util.List;

public class MikucareNotifications {
    public List<MikucareNotification> items = new ArrayList<>();
}
