/*
 * Turns the current device's subscriptions into a display model for a subscription detail screen,
 * and starts plan switches and upgrades through billing. Each device from the repository triggers
 * a fetch of its subscriptions. The response is registered with the billing client and pushed into
 * a behavior subject, which feeds both the display mapping and the switch and upgrade requests.
 * All display state lives in one behavior subject that is updated by copying its latest value, and
 * a successful purchase re-emits the current device so the subscriptions are fetched again.
 */
package com.taldalio.mikucare.ui.v2.subscriptiondetail

import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.models.Device
import com.taldalio.mikucare.models.OptionalSubscription
import com.taldalio.mikucare.services.responses.SubscriptionsResponse
import com.taldalio.mikucare.ui.v2.billing.BillingViewModel
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.text.NumberFormat
import java.util.Currency
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class SubscriptionDetailViewModel(application: MikuApplication) : BillingViewModel(application) {
    /**
     * Starts with a default model so `.value` is never empty; every update below copies it inside
     * `?.let`, which would skip the update on an empty subject.
     */
    private val _dataModel = BehaviorSubject.createDefault(SubscriptionDetailDataModel())
    val dataModel: Observable<SubscriptionDetailDataModel> = _dataModel

    /**
     * Replays the latest response, and the withLatestFrom calls below ignore taps until a first
     * response has arrived.
     */
    internal val subscriptionsResponseSubject = BehaviorSubject.create<SubscriptionsResponse>()
    /**
     * These subjects hold no value, so a tap only acts through withLatestFrom on the latest
     * response.
     */
    private val switchToYearlySubject = PublishSubject.create<Unit>()
    private val upgradeSubject = PublishSubject.create<Unit>()

    init {
        // update the subject name when we have it
        addDisposable(
            repository.currentDevice().subscribe { device ->
                _dataModel.value?.let { dataModel ->
                    val newModel = dataModel.copy(deviceName = device.subjectName)
                    // Only the device name changes here, independently of whether subscriptions
                    // have loaded.
                    _dataModel.onNext(newModel)
                }
            }
        )

        /**
         * Get subscriptions information as soon as a device is available from the repository
         */
        val deviceSubject = BehaviorSubject.create<Device>()
        // distinctUntilChanged stops an equal device from fetching again, while the
        // purchase-success path below pushes straight into deviceSubject to force a fetch with the
        // same device.
        addDisposable(
            repository.currentDevice().distinctUntilChanged().subscribe {
                deviceSubject.onNext(it)
            }
        )
        addDisposable(
            deviceSubject.flatMapSingle {
                // A failing request is replaced by the Single that getSubscriptionsErrorFunction
                // returns, instead of reaching the subscriber as an error.
                client.getDeviceSubscriptions(it.deviceId, "android")
                    .onErrorResumeNext(getSubscriptionsErrorFunction())
            }.subscribe {
                // The plans reach the billing client before the response is published, so they are
                // registered by the time the switch or upgrade chains can read this response.
                application.billingClientLifecycle.addSubscriptions(it.subscriptions)
                subscriptionsResponseSubject.onNext(it)
            }
        )

        /**
         * Transform subscriptionResponse data for the view
         */
        addDisposable(
            subscriptionsResponseSubject.subscribe { subscriptionsResponse ->
                val activeSku = subscriptionsResponse.active_subscription
                // If active_subscription is null or matches no SKU, the block below is skipped and
                // the display model keeps its earlier values.
                val activeSubscription = subscriptionsResponse.subscriptions.firstOrNull { activeSku != null && activeSku == it.platform_sku }

                activeSubscription?.let { subscription ->
                    /**
                     * Subscription is available
                     */
                    // formatters
                    val priceFormatter = NumberFormat.getCurrencyInstance().apply {
                        // The currency is fixed to USD whatever the device locale is; the locale
                        // still decides the symbol position and the separators.
                        maximumFractionDigits = 2
                        currency = Currency.getInstance("USD")
                    }
                    val savingsFormatter = NumberFormat.getCurrencyInstance().apply {
                        // Savings are shown in whole dollars only.
                        maximumFractionDigits = 0
                        currency = Currency.getInstance("USD")
                    }
                    // Example: a monthly plan at 9.99 and a yearly plan at 99.99 with the same
                    // unlimited flag give 9.99 × 12 − 99.99 = 19.89, shown as "Save $20". A yearly
                    // plan, or no matching yearly plan, gives 0.
                    val savings = if (subscription.interval != "year") {
                        // calc the savings by comparing to the yearly price
                        val yearlySubscription = subscriptionsResponse.subscriptions.firstOrNull { it.interval == "year" && it.unlimited == subscription.unlimited }
                        yearlySubscription?.let { subscription.price.times(12).minus(it.price) } ?: 0f
                    } else {
                        0f
                    }

                    val activeSince = if (subscriptionsResponse.createdAt != null) {
                        // createdAt is read as epoch milliseconds and formatted in the default
                        // time zone. When it is null, the text ends after "since".
                        DateTime(subscriptionsResponse.createdAt.toLong()).toString(DateTimeFormat.forPattern("MM/dd/yy"))
                    } else {
                        ""
                    }

                    var renews = true
                    var renewText = ""
                    var expiry = ""

                    // When expiryTimeMillis is null, the plan counts as renewing, and the status
                    // and next payment stay empty.
                    subscriptionsResponse.expiryTimeMillis?.let { expiryMillis ->
                        val expiryDate = DateTime(expiryMillis.toLong())
                        expiry = expiryDate.toString(DateTimeFormat.forPattern("MM/dd/yy"))
                        if (expiryDate.isBeforeNow) {
                            renews = false
                            renewText = "Expired on $expiry"
                        } else {
                            renewText = "Renews on $expiry"
                        }
                    }

                    // All fields are set in one copy, so observers get a single emission per
                    // response.
                    _dataModel.value?.let { dataModel ->
                        val newModel = dataModel.copy(
                            isYearSelected = subscription.interval == "year",
                            isUnlimitedSelected = subscription.unlimited,
                            payment = priceFormatter.format(subscription.price),
                            switchToYearlyAndSave = "Save ${savingsFormatter.format(savings)}",
                            activeSince = "Active membership since $activeSince",
                            isActive = renews,
                            status = renewText,
                            nextPayment = expiry
                        )
                        _dataModel.onNext(newModel)
                    }
                }
            }
        )

        /**
         * Switch to the yearly plan with the active plan's unlimited option, if there is one
         */
        addDisposable(
            switchToYearlySubject
                .withLatestFrom(subscriptionsResponseSubject) { _, subscriptionsResponse ->
                    val currentSubscription = subscriptionsResponse.subscriptions.firstOrNull {
                        // This is the same active-plan lookup as the display mapping, so the
                        // switch is based on the plan that is shown.
                        subscriptionsResponse.active_subscription != null &&
                            subscriptionsResponse.active_subscription == it.platform_sku
                    }
                    // A yearly plan with another SKU and the same unlimited flag. If the active
                    // plan is already yearly, only a different yearly plan with that flag can
                    // match; otherwise the result is null.
                    val targetYearlySubscription = currentSubscription?.let { currentSubscription ->
                        subscriptionsResponse.subscriptions.firstOrNull {
                            // the same unlimited flag, as the savings line compares
                            it.platform_sku != currentSubscription.platform_sku &&
                                it.interval == "year" && it.unlimited == currentSubscription.unlimited
                        }
                    }
                    // RxJava 2 does not allow null emissions, so the nullable target is wrapped
                    // and an empty one is filtered out below.
                    OptionalSubscription(targetYearlySubscription)
                }
                .filter { it.value != null }
                .map { it.value!! }
                .subscribe { subscription ->
                    buyBasePlan(subscription.platform_sku, true)
                }
        )

        /**
         * Upgrade to the unlimited version
         */
        addDisposable(
            upgradeSubject
                .withLatestFrom(subscriptionsResponseSubject) { _, subscriptionsResponse ->
                    val currentSubscription = subscriptionsResponse.subscriptions.firstOrNull {
                        subscriptionsResponse.active_subscription != null &&
                            subscriptionsResponse.active_subscription == it.platform_sku
                    }
                    // A plan with the same interval, another SKU and unlimited set. If the active
                    // plan is already unlimited, this can still pick another unlimited plan of the
                    // same interval.
                    val targetUnlimitedSubscription = currentSubscription?.let {
                        subscriptionsResponse.subscriptions.firstOrNull { subscription ->
                            subscription.platform_sku != currentSubscription.platform_sku &&
                                subscription.interval == currentSubscription.interval &&
                                subscription.unlimited
                        }
                    }
                    OptionalSubscription(targetUnlimitedSubscription)
                }
                .filter { it.value != null }
                .map { it.value!! }
                .subscribe { subscription ->
                    buyBasePlan(subscription.platform_sku, true)
                }
        )

        /**
         * Update the current subscription response after a successful purchase
         */
        addDisposable(
            purchaseSuccess().withLatestFrom(repository.currentDevice()) { _, device -> device }
                .subscribe { deviceSubject.onNext(it) }
        )

        /**
         * Capture the error
         */
        addDisposable(
            purchaseError().subscribe {
                // The flag stays true until dismissError clears it.
                _dataModel.value?.let { dataModel ->
                    _dataModel.onNext(dataModel.copy(displayError = true))
                }
            }
        )
    }

    /**
     * Buy the yearly plan with the active plan's unlimited option
     */
    fun switchToYearly() {
        // Carries no payload; nothing is bought if no response has arrived yet or no target plan
        // is found.
        switchToYearlySubject.onNext(Unit)
    }

    /**
     * Upgrade from a limited plan to an unlimited plan
     */
    fun upgrade() {
        upgradeSubject.onNext(Unit)
    }

    /**
     * Clears only the error flag set by purchase errors and leaves all other fields as they are.
     */
    fun dismissError() {
        _dataModel.value?.let { dataModel ->
            _dataModel.onNext(dataModel.copy(displayError = false))
        }
    }
}
