// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api): one purchase the
// stand-in store holds (only those a test adds with BillingClient.addTestPurchase).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;
    private final String purchaseToken;
    private final AccountIdentifiers accountIdentifiers;
    private final boolean acknowledged;

    Purchase(String productId, String purchaseToken, AccountIdentifiers accountIdentifiers, boolean acknowledged) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.accountIdentifiers = accountIdentifiers;
        this.acknowledged = acknowledged;
    }

    /**
     * Always a one-item list in this stub, unlike the real Purchase, which can list several
     * products bought together.
     */
    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
