/*
 * Subscription state: the active subscription, platform SKU, group name, auto-renew flag and the
 * list of plans.
 */
package com.taldalio.mikucare.services.responses;

import com.taldalio.mikucare.models.Subscription;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsResponse {

	public String active_subscription;
	public String platform_sku;
	public List<Subscription> subscriptions = new ArrayList<>();
	public boolean autoRenewing;
	/**
	 * Start and expiry times are held as strings, while createdAt is a nullable Long.
	 */
	public String expiryTimeMillis;
	public String startTimeMillis;
	public Long createdAt;
	public String group_name;
}
