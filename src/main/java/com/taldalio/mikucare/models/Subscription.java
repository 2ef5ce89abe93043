/*
 * Subscription plan data whose tag string subscribeType maps to a SubscribeType.
 */
package com.taldalio.mikucare.models;

import com.taldalio.mikucare.ui.v2.careplussubscription.SubscribeType;

public class Subscription {
    public int id;
    public String name;
    public String interval;
    public String description;
    public String tag;
    public float price;
    public boolean unlimited;
    public String platform;
    public float percent_discount;
    public String platform_sku;
    public int retention_period;

    public SubscribeType subscribeType() {
        // A null tag throws NullPointerException in this switch. An unknown tag such as "monthly"
        // returns null, while "30day" gives MEMBERSHIP_30D_VIDEO.
        switch(tag) {
            case "unlimited":
                return SubscribeType.MEMBERSHIP_UNLIMITED_VIDEO;
            case "base":
                return SubscribeType.MEMBERSHIP;
            case "30day":
                return SubscribeType.MEMBERSHIP_30D_VIDEO;
            case "1year":
                return SubscribeType.MEMBERSHIP_1Y_VIDEO;
        }
        return null;
    }
}
