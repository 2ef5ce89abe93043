/*
 * Holds one Play Billing connection for the application and publishes what the store reports
 * through two state flows. Billing screens register the instance as a lifecycle observer: onCreate
 * counts them and opens the connection, and onDestroy closes it once the count is back to zero.
 * When setup reports OK, product details for the collected SKUs and the subscription purchases are
 * queried, and each async callback replaces its flow's value as a whole. addSubscriptions may come
 * before or after the connection is ready. Before, its query is skipped and runs again at setup;
 * after, it runs at once. Finished purchase flows come back through onPurchasesUpdated, which
 * starts a fresh purchase query.
 */
package com.taldalio.mikucare.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.taldalio.mikucare.models.Subscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

/**
 * The app's Google Play Billing connection, one per application. Billing screens add it as an
 * observer of their lifecycle: the connection is opened with the first screen and closed with the
 * last one. The subscription plans the backend lists are handed in through [addSubscriptions],
 * whose SKUs are looked up in the store.
 */
class BillingClientLifecycle private constructor(
    private val application: Application
) : DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Backing flow, set only by a successful purchase query, which replaces the whole list.
     */
    private val _purchases = MutableStateFlow<List<Purchase>>(emptyList())

    /**
     * The user's subscription purchases as the store last listed them, acknowledged or not.
     */
    val purchases: StateFlow<List<Purchase>> = _purchases

    /**
     * Set to a new map on each successful details query, so a SKU the store does not return drops
     * out of the map.
     */
    private val _productsWithProductDetails = MutableStateFlow<Map<String, ProductDetails>>(emptyMap())

    /**
     * Store details of the added subscription plans, by SKU.
     */
    val productsWithProductDetails: StateFlow<Map<String, ProductDetails>> = _productsWithProductDetails

    /**
     * Every SKU added so far, never shrunk. Both places that read or change it hold its own
     * monitor.
     */
    private val skus = mutableSetOf<String>()
    /**
     * Number of lifecycle owners created and not yet destroyed. Changed only from lifecycle
     * callbacks, which Android delivers on the main thread.
     */
    private var observers = 0

    /**
     * The instance is the purchase listener here and the state listener in startConnection, so
     * every store result comes back to the methods below.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    override fun onCreate(owner: LifecycleOwner) {
        // Counted before the readiness check, so a second screen opened while connected still
        // keeps the connection open past the first screen's onDestroy.
        observers++
        if (!billingClient.isReady) {
            Timber.tag(TAG).d("start billing connection")
            billingClient.startConnection(this)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        observers--
        if (observers == 0 && billingClient.isReady) {
            Timber.tag(TAG).d("end billing connection")
            billingClient.endConnection()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Timber.tag(TAG).d("billing setup finished: %s %s", billingResult.responseCode, billingResult.debugMessage)
        // On failure nothing is queried and both flows keep their previous values. The next
        // onCreate that finds isReady false starts the connection again.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Catches up on SKUs added before the connection was ready, whose own query was
            // skipped.
            queryProductDetails()
            queryPurchases()
        }
    }

    /**
     * The connection is opened again when the next billing screen is created.
     */
    override fun onBillingServiceDisconnected() {
        Timber.tag(TAG).d("billing service disconnected")
    }

    /**
     * Looks up the store details of plans whose SKU was not added before.
     */
    fun addSubscriptions(subscriptions: List<Subscription>) {
        // addAll is true only when at least one SKU is new, so repeated calls with the same plans
        // issue no query. Plans with a null platform_sku are dropped.
        val added = synchronized(skus) { skus.addAll(subscriptions.mapNotNull { it.platform_sku }) }
        if (added) {
            queryProductDetails()
        }
    }

    private fun queryProductDetails() {
        // The request list is built from a snapshot taken under the lock, so the store call below
        // runs without holding it.
        val productList = synchronized(skus) {
            skus.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
        }
        // Skipped while not connected, because setup queries again, or while no SKU has been added
        // yet.
        if (!billingClient.isReady || productList.isEmpty()) {
            return
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Timber.tag(TAG).d("product details: %s", productDetailsList.size)
                // Keyed by productId, the SKU that was requested.
                _productsWithProductDetails.value = productDetailsList.associateBy { it.productId }
            } else {
                Timber.tag(TAG).e("product details error: %s %s", billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    /**
     * Refreshes [purchases] from the store. Does nothing while the connection is not open; it is
     * queried again once the connection is set up.
     */
    fun queryPurchases() {
        // Returning here leaves purchases as it was rather than emptying it.
        if (!billingClient.isReady) {
            Timber.tag(TAG).e("queryPurchases: billing client is not ready")
            return
        }
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        // Only subscriptions are listed. An OK result replaces the whole list, even when the list
        // is empty.
        billingClient.queryPurchasesAsync(params) { billingResult, purchasesList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Timber.tag(TAG).d("purchases: %s", purchasesList.size)
                _purchases.value = purchasesList
            } else {
                Timber.tag(TAG).e("purchases error: %s %s", billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    /**
     * A finished purchase flow refreshes the full purchase list.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Timber.tag(TAG).d("purchases updated: %s %s", billingResult.responseCode, billingResult.debugMessage)
        // A cancelled or failed flow changes nothing. The list delivered here is not used; the
        // full query reloads every subscription purchase.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            queryPurchases()
        }
    }

    /**
     * Returns the store's response code.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (!billingClient.isReady) {
            Timber.tag(TAG).e("launchBillingFlow: billing client is not ready")
        }
        // The purchase's outcome arrives later through onPurchasesUpdated. The code returned here
        // only tells whether the flow could start.
        val billingResult = billingClient.launchBillingFlow(activity, params)
        Timber.tag(TAG).d("launchBillingFlow: %s %s", billingResult.responseCode, billingResult.debugMessage)
        return billingResult.responseCode
    }

    /**
     * Calls [onResult] with true once the store has acknowledged the purchase.
     */
    fun acknowledgePurchase(purchaseToken: String, onResult: (Boolean) -> Unit) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            Timber.tag(TAG).d("acknowledge purchase: %s %s", billingResult.responseCode, billingResult.debugMessage)
            // Any response other than OK gives false; the code itself is only logged.
            onResult(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        }
    }

    companion object {
        private const val TAG = "BillingLifecycle"

        /**
         * Volatile, together with the lock in getInstance, makes a stored instance visible to
         * other threads.
         */
        @Volatile
        private var instance: BillingClientLifecycle? = null

        @JvmStatic
        fun getInstance(application: Application): BillingClientLifecycle =
            synchronized(this) {
                // With the same Application object, every call returns the first instance. A
                // different one builds and stores a new instance.
                instance?.takeIf { it.application === application }
                    ?: BillingClientLifecycle(application).also { instance = it }
            }
    }
}
