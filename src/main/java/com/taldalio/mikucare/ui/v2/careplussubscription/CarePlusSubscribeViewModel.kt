/*
 * Drives a Care Plus subscription screen by turning repository and billing streams into one
 * immutable selection model that the UI observes. Every writer to _dataModel copies its latest
 * value and emits the changed copy, so fields set by one stream survive updates from the others.
 * Picking a device changes the repository's current device, which triggers a subscription fetch.
 * That fetch fills the active-plan and plan-list subjects, and from them the selection and price
 * fields of the model. selectPlan combines the current selection with the fetched plans and passes
 * the chosen SKU to buyBasePlan.
 */
package com.taldalio.mikucare.ui.v2.careplussubscription

import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.models.OptionalString
import com.taldalio.mikucare.models.OptionalSubscription
import com.taldalio.mikucare.models.Subscription
import com.taldalio.mikucare.ui.v2.billing.BillingViewModel
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.text.NumberFormat
import java.util.Currency
import java.util.HashMap

class CarePlusSubscribeViewModel(application: MikuApplication) : BillingViewModel(application) {
    /**
     * Seeded with a default model so that value is non-null from the start and the copy-and-emit
     * updates below work before any other data arrives.
     */
    private val _dataModel = BehaviorSubject.createDefault(CarePlusSubscribeSelectionDataModel())
    public val dataModel: Observable<CarePlusSubscribeSelectionDataModel> = _dataModel

    private val selectDeviceSubject: PublishSubject<Int> = PublishSubject.create()
    private val selectPlanSubject: PublishSubject<Unit> = PublishSubject.create()
    private val deviceNamesSubject: BehaviorSubject<List<String>> = BehaviorSubject.create()
    private val deviceIndexChangedSubject: BehaviorSubject<Int> = BehaviorSubject.create()
    private val subscriptionsSubject: BehaviorSubject<List<Subscription>> = BehaviorSubject.create()
    private val activeSubscriptionSubject: BehaviorSubject<OptionalString> = BehaviorSubject.create()


    init {
        // Emits only once devices() has produced a list, so a position picked earlier is dropped.
        // The position is used directly as a list index, so it must lie within the device list.
        selectDeviceSubject.withLatestFrom(repository.devices()) { selectedDevice, devices ->
            devices[selectedDevice]
        }.subscribe {
            repository.setCurrentDeviceId(it.deviceId)
        }.also { addDisposable(it) }

        // Devices without a subjectName show as "Unknown". distinctUntilChanged skips a name list
        // equal to the previous one, so the UI is not refreshed when device data changes but the
        // names do not.
        repository.devices()
            .flatMap { devices ->
                Observable.fromIterable(devices)
                    .map { device ->
                        device.subjectName ?: "Unknown"
                    }
                    .toList().toObservable()
            }
            .distinctUntilChanged()
            .subscribe(deviceNamesSubject)

        // Finds the list position of the current device, for example ids [a, b, c] with current b
        // gives 1. An id not in the list gives -1, which the filter drops so only valid positions
        // reach the UI.
        Observable.combineLatest(
            repository.currentDeviceId(),
            repository.devices()
        ) { currentDeviceId, devices ->
            val index = devices.indexOfFirst { device -> device.deviceId == currentDeviceId }
            index
        }.filter { idx ->
            idx > -1
        }
            .distinctUntilChanged()
            .subscribe(deviceIndexChangedSubject)

        repository.currentDevice()
            .subscribe { device ->
                _dataModel.value?.copy(
                    deviceName = device.subjectName,
                    isDeviceOwner = device.isPrimaryUser()
                )?.let { _dataModel.onNext(it) }
            }.also { addDisposable(it) }


        // Fetches plans once per distinct current device. onErrorResumeNext swaps a failed fetch
        // for the Single that getSubscriptionsErrorFunction returns.
        repository.currentDevice()
            .distinctUntilChanged()
            .flatMapSingle { device ->
                client.getDeviceSubscriptions(
                    device.deviceId,
                    "android"
                ).onErrorResumeNext(getSubscriptionsErrorFunction())
            }
            .subscribe { subscriptionsResponse ->
                subscriptionPlatformSubject.onNext("android")
                // Registers the fetched plans with the billing client before the plan list is
                // emitted to the streams below.
                application.billingClientLifecycle.addSubscriptions(subscriptionsResponse.subscriptions)

                activeSubscriptionSubject.onNext(OptionalString(subscriptionsResponse.active_subscription))

                subscriptionsSubject.onNext(subscriptionsResponse.subscriptions)
            }.also {
                addDisposable(it)
            }


        // Re-runs whenever either subject emits, so each new fetch resets the year toggle and plan
        // type to the active plan. A user's own choice is overwritten. When no plan has the active
        // SKU, nothing is emitted and the user's choice is kept.
        Observable.combineLatest(
            activeSubscriptionSubject,
            subscriptionsSubject
        ) { activeSubscriptionPlatformSku, subscriptions ->
            OptionalSubscription(subscriptions.firstOrNull { it.platform_sku == activeSubscriptionPlatformSku.value })
        }.filter {
            it.value != null
        }.map {
            it.value!!
        }.subscribe { activeSubscription ->
            _dataModel.value?.copy(
                isYearSelected = activeSubscription.interval == "year",
                subscribeType = activeSubscription.subscribeType()
            )?.let {  _dataModel.onNext(it) }
        }.also { addDisposable(it) }

        // Rebuilds both price maps every time a plan list arrives.
        subscriptionsSubject.subscribe { subscriptions ->
            val currencyFormatter = NumberFormat.getCurrencyInstance().apply {
                maximumFractionDigits = 2
                currency = Currency.getInstance("USD")
            }

            val currencyFormatterNoCents = NumberFormat.getCurrencyInstance().apply {
                maximumFractionDigits = 0
                currency = Currency.getInstance("USD")
            }

            val perTypeInterval: MutableMap<SubscribeType, Pair<String, String?>> =
                HashMap<SubscribeType, Pair<String, String?>>()

            val perTypeMonthly: MutableMap<SubscribeType, Pair<String, String?>> =
                HashMap<SubscribeType, Pair<String, String?>>()

            for (subscribeType in SubscribeType.values()) {
                // first throws if any SubscribeType lacks a monthly or a yearly plan, which ends
                // this subscription with an error.
                val monthly =
                    subscriptions.first { sub -> sub.interval == "month" && sub.subscribeType() == subscribeType }
                val yearly =
                    subscriptions.first { sub -> sub.interval == "year" && sub.subscribeType() == subscribeType }

                // Amount saved by paying yearly instead of twelve monthly payments
                val savings = monthly.price * 12F - yearly.price

                // For example, monthly 9.99 and yearly 99.99 give savings 119.88 - 99.99 = 19.89.
                // In a US locale this is shown as $99.99 with savings of $20, because the savings
                // formatter drops cents.
                perTypeInterval[subscribeType] = Pair(
                    currencyFormatter.format(yearly.price),
                    currencyFormatterNoCents.format(savings)
                )


                // Monthly entries carry no savings text, so the second value is always null.
                perTypeMonthly[subscribeType] =
                    Pair(currencyFormatter.format(monthly.price), null)
            }
            _dataModel.value?.copy(
                priceBundleYearly = perTypeInterval,
                priceBundleMonthly = perTypeMonthly
            )?.let {  _dataModel.onNext(it) }
        }.also {
            addDisposable(it)
        }

        // Nothing is emitted until both plan subjects have a value, so a tap before the first
        // fetch finishes is ignored. The purchase counts as an upgrade when any active SKU is
        // present.
        selectPlanSubject.withLatestFrom(
            dataModel,
            subscriptionsSubject,
            activeSubscriptionSubject
        ) { _, data,subscriptions, activePlanSku ->
            val interval = when (data.isYearSelected) {
                true -> "year"
                false -> "month"
            }

            val newPlan = subscriptions.first { sub ->
                sub.interval == interval && sub.subscribeType() == data.subscribeType
            }

            Pair(newPlan.platform_sku, activePlanSku.value != null)
        }.subscribe { (newSku, upgrading) ->
            buyBasePlan(
                newSku,
                upgrading
            )
        }
            .also { addDisposable(it) }

        // The platform is set to "android" on each successful fetch above.
        subscriptionPlatformSubject.subscribe { platform ->
            _dataModel.value?.copy(
                subscriptionPlatform = platform
            )?.let { _dataModel.onNext(it) }
        }.also {
            addDisposable(it)
        }

        // Shows the error flag until dismissError clears it.
        purchaseError().subscribe {
            _dataModel.value?.copy(
                displayError = true
            )?.let { _dataModel.onNext(it) }
        }.also {
            addDisposable(it)
        }
    }

    public fun selectDevice(position: Int) {
        selectDeviceSubject.onNext(position)
    }

    public fun selectPlan() {
        selectPlanSubject.onNext(Unit)
    }

    public fun dismissError() {
        _dataModel.value?.copy(
            displayError = false
        )?.let { _dataModel.onNext(it) }
    }

    public fun deviceNames(): Observable<List<String>> {
        return deviceNamesSubject
    }

    public fun deviceIndexChanged(): Observable<Int> {
        return deviceIndexChangedSubject
    }

    /**
     * A manual choice here lasts only until the active-plan stream re-emits.
     */
    fun onYearlySelected(onYearlySelected: Boolean) {
        _dataModel.value?.copy(
            isYearSelected = onYearlySelected
        )?.let { _dataModel.onNext(it) }
    }

    fun onSubscribeTypeSelected(subscribeType: SubscribeType) {
        _dataModel.value?.copy(
            subscribeType = subscribeType
        )?.let { _dataModel.onNext(it) }
    }

}
