// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), which talks to
// the Play Store's billing service. This stand-in store lists every product asked for (a
// subscription with one base-plan offer) but takes no payment: a billing flow answers
// BILLING_UNAVAILABLE, and the only purchases it holds are those a test adds with addTestPurchase
// (kept per application, so one test's purchase never shows in another's). Listeners are called on
// the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public final class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    private static final Map<Context, List<Purchase>> PURCHASES = new WeakHashMap<>();
    private static final Set<BillingClient> CONNECTED = Collections.newSetFromMap(new WeakHashMap<>());

    private final Context app;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context app, PurchasesUpdatedListener listener) {
        this.app = app;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Stand-in member for tests: the app's user now owns a subscription to productId, made with
     * the given obfuscated ids; connected clients of that app are told, as after a billing flow.
     */
    public static Purchase addTestPurchase(Context context, String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(),
                new AccountIdentifiers(obfuscatedAccountId, obfuscatedProfileId), false);
        List<BillingClient> told = new ArrayList<>();
        synchronized (BillingClient.class) {
            purchases(context.getApplicationContext()).add(purchase);
            for (BillingClient client : CONNECTED) {
                if (client.app == context.getApplicationContext()) {
                    told.add(client);
                }
            }
        }
        for (BillingClient client : told) {
            client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
        return purchase;
    }

    /**
     * Stand-in member for the stand-in servers, as Play's purchase verification: the purchase this
     * store holds under the token, or null.
     */
    public static synchronized Purchase purchase(String purchaseToken) {
        for (List<Purchase> held : PURCHASES.values()) {
            for (Purchase purchase : held) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            ready = true;
            CONNECTED.add(this);
        }
        // Play Billing calls onBillingServiceDisconnected when its link to the billing service
        // drops, but this stub never calls it.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            ready = false;
            CONNECTED.remove(this);
        }
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.products) {
                found.add(new ProductDetails(product.productId, product.productType));
            }
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            // Any product type other than SUBS lists nothing here, while Play Billing lists the
            // user's in-app purchases when asked for that type.
            if (ready && ProductType.SUBS.equals(params.productType)) {
                owned.addAll(purchases(app));
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned);
    }

    /**
     * The activity and any SubscriptionUpdateParams are ignored here, while Play Billing shows its
     * purchase screen over the activity and applies the replacement those params describe.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            System.out.println("BillingClient stand-in: no payment taken for " + product.productDetails.getProductId()
                    + " (offer " + product.offerToken + ", account " + params.obfuscatedAccountId
                    + ", profile " + params.obfuscatedProfileId + ")");
        }
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "The stand-in store takes no payment.");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            List<Purchase> owned = purchases(app);
            for (int i = 0; ready && i < owned.size(); i++) {
                Purchase purchase = owned.get(i);
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    owned.set(i, new Purchase(purchase.getProducts().get(0), purchase.getPurchaseToken(),
                            purchase.getAccountIdentifiers(), true));
                    code = BillingResponseCode.OK;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(code, ""));
    }

    private BillingResult result(int code, String debugMessage) {
        return ready ? new BillingResult(code, debugMessage)
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected; call startConnection first.");
    }

    private static List<Purchase> purchases(Context app) {
        List<Purchase> owned = PURCHASES.get(app);
        if (owned == null) {
            owned = new ArrayList<>();
            PURCHASES.put(app, owned);
        }
        return owned;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * build checks neither that a listener was set nor that enablePendingPurchases was called,
         * unlike Play Billing, whose build throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(context.getApplicationContext(), listener);
        }
    }
}
