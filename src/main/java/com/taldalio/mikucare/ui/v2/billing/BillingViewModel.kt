/*
 * Drives subscription purchases for the current user and device. buyBasePlan builds
 * BillingFlowParams and posts them on buyEvent for the UI to launch. Each unacknowledged purchase
 * reported by the billing client is pushed into validateSubject. From there, chained Rx streams
 * register the purchase with the backend, acknowledge it, fetch and store the device's
 * capabilities, and finally fire purchaseSuccess. Failures end in purchaseError or, for a
 * subscription held on another platform, a new value in subscriptionPlatformSubject.
 * observeValidations runs in init before purchase collection starts, so the streams are subscribed
 * before the first purchase is pushed.
 */
package com.taldalio.mikucare.ui.v2.billing

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.models.DeviceCapabilities
import com.taldalio.mikucare.services.requests.RegisterDeviceRequest
import com.taldalio.mikucare.services.responses.SubscriptionsErrorResponse
import com.taldalio.mikucare.services.responses.SubscriptionsResponse
import com.taldalio.mikucare.viewmodels.MikuViewModel
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.HttpException
import timber.log.Timber

open class BillingViewModel(application: MikuApplication) : MikuViewModel(application) {
    /**
     * Observers must handle null: it is posted when the chosen product has no subscription offer.
     */
    val buyEvent = MutableLiveData<BillingFlowParams?>()
    /**
     * As a PublishSubject, this delivers only to subscribers present at emission, which is why
     * observeValidations subscribes in init before collection begins.
     */
    internal val validateSubject = PublishSubject.create<Purchase>()
    /**
     * Emits a purchase's profile identifier once the purchase is registered and acknowledged; the
     * billing flow builders set that identifier to the device id.
     */
    internal val validateSuccessSubject = PublishSubject.create<String>()
    /**
     * Only this class can emit success; callers get the read-only view from purchaseSuccess.
     */
    private val purchaseSuccessSubject = PublishSubject.create<Unit>()
    internal val purchaseErrorSubject = PublishSubject.create<Unit>()
    fun purchaseSuccess(): Observable<Unit> {
        return purchaseSuccessSubject
    }

    fun purchaseError(): Observable<Unit> {
        return purchaseErrorSubject
    }

    /**
     * Starts as android and replays its latest value to new subscribers; handleError switches it
     * to web or ios.
     */
    protected val subscriptionPlatformSubject: BehaviorSubject<String> =
        BehaviorSubject.createDefault("android")

    init {
        observeValidations()

        // Process purchase status
        viewModelScope.launch {
            // Every emitted list is re-scanned, so a purchase still unacknowledged when the list
            // refreshes is pushed again, while acknowledged ones are skipped.
            application.billingClientLifecycle.purchases
                .collect {
                    for (purchase in it) {
                        if (!purchase.isAcknowledged) {
                            validateSubject.onNext(purchase)
                        }
                    }
                }
        }
    }

    /**
     * This function acts as a listener for [validateSubject] and is responsible for
     * validating purchases that the user completed. When the purchase is validated,
     * the [validateSuccessSubject] will emit an event.
     */
    private fun observeValidations() {
        // Keeps only purchases that carry a profile identifier and whose account identifier equals
        // the current user id. Each one becomes a pair of that profile id and a request holding
        // the first product id and the purchase token. The request is registered on the backend
        // and paired with the response. A failed registration goes through
        // getSubscriptionsErrorFunction, so that purchase yields nothing and is never
        // acknowledged.
        val purchaseObservable = validateSubject
            .filter { purchase ->
                purchase.accountIdentifiers?.obfuscatedAccountId != null
                        && purchase.accountIdentifiers?.obfuscatedProfileId != null
                        && purchase.accountIdentifiers?.obfuscatedAccountId == repository.getCurrentUserId()
            }
            .map { purchase ->
                Pair(
                    purchase.accountIdentifiers?.obfuscatedProfileId,
                    RegisterDeviceRequest(purchase.products[0], purchase.purchaseToken)
                )
            }
            .flatMapSingle { pair ->
                client.registerDeviceSubscription(
                    pair.first,
                    pair.second
                )
                    .onErrorResumeNext(getSubscriptionsErrorFunction())
                    .map { Pair(pair, it) }
            }

        addDisposable(
            purchaseObservable
                .subscribe { pair ->
                    Timber.d("validated purchase: %s", pair.second.subscriptions.size)
                    // Runs in viewModelScope, so acknowledgement is cancelled when the view model
                    // is cleared; it uses the receipt token of the request built above.
                    viewModelScope.launch {
                        try {
                            application.billingClientLifecycle.acknowledgePurchase(
                                pair.first.second.platformReceiptToken
                            ) { success ->
                                if (success) {
                                    Timber.d("successfully acknowledged purchase")

                                    // Update the purchase list to refresh UI
                                    application.billingClientLifecycle.queryPurchases()
                                    // Purchases are re-queried before emitting. The !! holds
                                    // because the filter required a non-null profile identifier.
                                    validateSuccessSubject.onNext(pair.first.first!!)
                                } else {
                                    Timber.e("could not acknowledge purchase")
                                    purchaseErrorSubject.onNext(Unit)
                                }
                            }
                        } catch (e: Exception) {
                            // Only exceptions thrown by the acknowledgePurchase call itself reach
                            // this catch; it emits no error event.
                            Timber.e("failed to acknowledge")
                        }
                    }
                })

        // Each validated device id is paired with its fetched capabilities, and results move to
        // the main thread before storing.
        val deviceCapabilitiesStream = validateSuccessSubject
            .flatMapSingle { deviceId ->
                client.getDeviceCapabilities(deviceId)
                    .onErrorResumeNext(ErrorHandlerFunction())
                    .map { Pair(deviceId, it) }
            }
            .observeOn(AndroidSchedulers.mainThread())

        addDisposable(deviceCapabilitiesStream.subscribe { pair ->
            val deviceCapabilities: DeviceCapabilities = pair.second
            Timber.d("deviceCapabilities: %s", deviceCapabilities)

            // The capabilities are stored before the success event is emitted.
            repository.setDeviceCapabilities(pair.first, deviceCapabilities)

            purchaseSuccessSubject.onNext(Unit)
        })
    }

    /**
     * Builds the billing flow params for a new purchase.
     */
    private fun billingFlowParamsBuilder(
        productDetails: ProductDetails,
        offerToken: String
    ): BillingFlowParams {
        // The user id and device id come back on the resulting purchase as its account and profile
        // identifiers, which observeValidations matches and reuses as the device id.
        val currentUserId = repository.getCurrentUserId()
        val deviceId = repository.getCurrentDevice().deviceId
        return BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .setObfuscatedAccountId(currentUserId)
            .setObfuscatedProfileId(deviceId)
            .build()
    }

    /**
     * Used for upgrading tier
     */
    private fun crossGradeBillingFlowParamsBuilder(
        productDetails: ProductDetails,
        offerToken: String,
        oldPurchaseToken: String
    ): BillingFlowParams {
        // Same as billingFlowParamsBuilder, plus update params that replace the subscription held
        // under oldPurchaseToken.
        val currentUserId = repository.getCurrentUserId()
        val deviceId = repository.getCurrentDevice().deviceId
        return BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    // Proration mode 5: charge the full price immediately
                    .setReplaceProrationMode(5)
                    .build()
            )
            .setObfuscatedAccountId(currentUserId)
            .setObfuscatedProfileId(deviceId)
            .build()
    }

    /**
     * Does nothing but log when the product details are not loaded or lack productSku. Otherwise
     * it posts either cross-grade params or new-purchase params, or null when there is no offer
     * token.
     */
    protected fun buyBasePlan(productSku: String, isCrossGrade: Boolean) {
        val purchases = application.billingClientLifecycle.purchases
        val productsWithProductDetailsList =
            application.billingClientLifecycle.productsWithProductDetails.value

        // Check for data and get the ProductDetails from the SKU
        val productDetails = productsWithProductDetailsList?.get(productSku)
        productDetails?.let {
            // Uses the first subscription offer of the product.
            val offerToken =
                it.subscriptionOfferDetails?.firstOrNull()?.offerToken
            // Token of the last existing purchase, empty if there is none
            var oldPurchaseToken = ""
            // Each purchase overwrites the token, so the last one wins: tokens A then B leave B.
            purchases.value.forEach { purchase ->
                oldPurchaseToken = purchase.purchaseToken
            }
            // Launch the billing flow
            // Cross-grade = upgrading/downgrading
            if (isCrossGrade && oldPurchaseToken.isNotEmpty()) {
                val params = if (offerToken != null) {
                    crossGradeBillingFlowParamsBuilder(
                        it,
                        offerToken,
                        oldPurchaseToken
                    )
                } else null
                buyEvent.postValue(params)
            } else {
                // New purchase
                val params = if (offerToken != null) {
                    billingFlowParamsBuilder(it, offerToken)
                } else null
                buyEvent.postValue(params)
            }
            return
        }
        Timber.e("Could not find ProductDetails to make purchase.")
    }

    /**
     * Logs the error and routes it to handleError, then returns Single.never, so the failing item
     * emits nothing and the outer stream is not terminated.
     */
    protected fun getSubscriptionsErrorFunction(): ErrorHandlerFunction<SubscriptionsResponse> =
        object : ErrorHandlerFunction<SubscriptionsResponse>() {
            override fun apply(throwable: Throwable): SingleSource<SubscriptionsResponse> {
                throwable.printStackTrace()
                handleError(throwable)
                return Single.never()
            }
        }

    /**
     * Acts only on HTTP errors that have an error body; other throwables emit nothing here.
     */
    internal fun handleError(throwable: Throwable) {
        if (throwable is HttpException) {
            val responseBody: ResponseBody? = throwable.response()?.errorBody()

            if (responseBody != null) {
                // Parses the body as a subscriptions error. The two codes below switch the
                // platform, and any other code emits purchaseError.
                val adapter = Gson().getAdapter(
                    SubscriptionsErrorResponse::class.java
                )
                try {
                    val errorResponse =
                        adapter.fromJson(responseBody.string())

                    if (errorResponse.code == "subscribed_to_stripe") {
                        Timber.e("already subscribed to stripe")
                        subscriptionPlatformSubject.onNext("web")
                    } else if (errorResponse.code == "subscribed_to_ios") {
                        Timber.e("already subscribed to ios")
                        subscriptionPlatformSubject.onNext("ios")
                    } else {
                        purchaseErrorSubject.onNext(Unit)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // An unreadable body is reported as a generic purchase error.
                    purchaseErrorSubject.onNext(Unit)
                }
            }
        }
    }
}
