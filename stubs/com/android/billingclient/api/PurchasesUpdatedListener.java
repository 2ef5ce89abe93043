// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api):
// told of purchases made (or a flow's failure).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
