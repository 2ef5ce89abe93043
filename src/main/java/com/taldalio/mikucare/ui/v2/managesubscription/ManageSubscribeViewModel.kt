/*
 * Turns the repository's device list and the current device's subscriptions into one
 * ManageSubscribeDataModel stream for the manage-subscription screen, and turns screen actions
 * into device switches and purchases. A change of current device, or a successful purchase, pushes
 * a device into a local subject that fetches that device's subscriptions and republishes the
 * response. The response then drives two separate updates: the summary of the active plan, and the
 * price bundles for the plan picker. Every update copies the latest model and pushes the copy, so
 * each handler changes only its own fields. selectPlan and switchToYearly are ignored until a
 * subscriptions response exists, because they read it with withLatestFrom.
 */
package com.taldalio.mikucare.ui.v2.managesubscription

import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.models.Device
import com.taldalio.mikucare.models.OptionalSubscription
import com.taldalio.mikucare.services.responses.SubscriptionsResponse
import com.taldalio.mikucare.ui.v2.billing.BillingViewModel
import com.taldalio.mikucare.ui.v2.careplussubscription.CarePlusSubscribeSelectionDataModel
import com.taldalio.mikucare.ui.v2.careplussubscription.SubscribeType
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.text.NumberFormat
import java.util.Currency
import java.util.HashMap
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class ManageSubscribeViewModel(application: MikuApplication) : BillingViewModel(application) {

    /**
     * Seeded with a default model so that value is never null. Every copy-and-push below relies on
     * this; with an empty subject, ?.copy would drop the update.
     */
    private val _dataModel = BehaviorSubject
        .createDefault(ManageSubscribeDataModel())
    val dataModel: Observable<ManageSubscribeDataModel> = _dataModel

    /**
     * A position that arrives before repository.devices() has emitted is dropped by
     * withLatestFrom. An index outside the latest list throws in the lookup.
     */
    private val selectDeviceSubject = PublishSubject.create<Int>()
    private val selectPlanSubject = PublishSubject.create<Unit>()
    /**
     * Both are BehaviorSubjects, so a view that subscribes late still gets the latest names and
     * index at once.
     */
    private val deviceNamesSubject = BehaviorSubject.create<List<String>>()
    private val deviceIndexChangedSubject = BehaviorSubject.create<Int>()
    private val subscriptionsResponseSubject = BehaviorSubject.create<SubscriptionsResponse>()
    private val switchToYearlySubject: PublishSubject<Unit> = PublishSubject.create()

    init {
        // Maps the picker position to the device at that index in the latest list, then makes that
        // device current. Its index then comes back through deviceIndexChangedSubject.
        addDisposable(
            selectDeviceSubject
                .withLatestFrom(repository.devices()) { index, devices ->
                    devices[index]
                }
                .subscribe { repository.setCurrentDeviceId(it.deviceId) }
        )

        // A device without subjectName is listed as "Unknown". distinctUntilChanged compares whole
        // lists by content, so an equal list emitted again does not re-notify the view.
        repository.devices()
            .flatMap {
                Observable.fromIterable(it)
                    .map { device -> device.subjectName ?: "Unknown" }
                    .toList()
                    .toObservable()
            }
            .distinctUntilChanged()
            .subscribe(deviceNamesSubject)

        // Recomputed whenever either source emits. indexOfFirst gives -1 while the current id is
        // not in the list, and the filter drops that value.
        Observable
            .combineLatest(
                repository.currentDeviceId(),
                repository.devices()
            ) { currentDeviceId, devices ->
                devices.indexOfFirst { device ->
                    device.deviceId == currentDeviceId
                }
            }
            .filter { it > -1 }
            .distinctUntilChanged()
            .subscribe(deviceIndexChangedSubject)

        // The single entry point for refetching subscriptions. It is fed by current-device changes
        // and by purchase success.
        val fetchSubscriptionsSubject = BehaviorSubject.create<Device>()

        addDisposable(
            repository.currentDevice()
                .distinctUntilChanged()
                .subscribe { fetchSubscriptionsSubject.onNext(it) }
        )

        // flatMapSingle lets requests overlap, so responses may arrive in any order. A failed
        // request is handed to getSubscriptionsErrorFunction() for a replacement result instead of
        // ending this chain directly.
        addDisposable(
            fetchSubscriptionsSubject
                .flatMapSingle { client.getDeviceSubscriptions(it.deviceId, "android").onErrorResumeNext(getSubscriptionsErrorFunction()) }
                .subscribe {
                    // The platform is pushed before the response, so subscriptionPlatform is set
                    // before the fields derived from this response.
                    subscriptionPlatformSubject.onNext("android")
                    application.billingClientLifecycle.addSubscriptions(it.subscriptions)
                    subscriptionsResponseSubject.onNext(it)
                }
        )

        addDisposable(
            subscriptionsResponseSubject
                .subscribe {
                    // The active plan is the one whose platform_sku equals active_subscription. If
                    // there is none, or nothing matches, the model is left as it was.
                    it.subscriptions.firstOrNull { subscription ->
                        val activeSubscription = it.active_subscription
                        activeSubscription != null && activeSubscription == subscription.platform_sku
                    }?.let { subscription ->
                        val expiryMilli = it.expiryTimeMillis?.toLong()
                        val renewDate: DateTime
                        val renewalText: String
                        val renews: Boolean
                        if (expiryMilli != null) {
                            renewDate = DateTime(expiryMilli)
                            val formattedDate = renewDate.toString(DateTimeFormat.forPattern("MM.dd.yyyy"))

                            // A past expiry reads "Expired on" and marks the plan inactive.
                            // Otherwise it reads "Renews on", with the date formatted as
                            // month.day.year.
                            if (renewDate.isBeforeNow) {
                                renewalText = "Expired on $formattedDate"
                                renews = false
                            } else {
                                renewalText = "Renews on $formattedDate"
                                renews = true
                            }
                        } else {
                            renews = true
                            renewalText = ""
                        }
                        // Uses the default locale's currency layout but always USD. For example,
                        // 9.99 shows as "$9.99" in a US locale.
                        val priceFormatter = NumberFormat.getCurrencyInstance().apply {
                            maximumFractionDigits = 2
                            currency = Currency.getInstance("USD")
                        }
                        // Whole-dollar savings. For example, monthly 9.99 and yearly 99.99 give
                        // 119.88 − 99.99 = 19.89, shown as "$20".
                        val savingsFormatter = NumberFormat.getCurrencyInstance().apply {
                            maximumFractionDigits = 0
                            currency = Currency.getInstance("USD")
                        }
                        // A monthly plan with a yearly plan of its type offers the switch, saving
                        // twelve months' price less the yearly price.
                        val switchToYearlyAndSave = if (subscription.interval == "year") null else it.subscriptions
                            .firstOrNull { yearly -> yearly.interval == "year" && yearly.subscribeType() == subscription.subscribeType() }
                            ?.let { yearly -> "Switch to Yearly and Save ${savingsFormatter.format(subscription.price.times(12).minus(yearly.price))}" }
                        // copy keeps the picker model, platform and error flag. payment reads, for
                        // example, "$9.99 / month".
                        _dataModel.value
                            ?.copy(
                                subscribeType = subscription.subscribeType(),
                                isYearSelected = subscription.interval == "year",
                                payment = "${priceFormatter.format(subscription.price)} / ${subscription.interval}",
                                status = renewalText,
                                switchToYearlyAndSave = switchToYearlyAndSave,
                                isActive = renews
                            )?.let {
                                _dataModel.onNext(it)
                            }
                    }
                }
        )

        // Finds the active plan, then the yearly plan of the same subscribeType.
        // OptionalSubscription carries a possibly null result through the stream. The filter drops
        // the tap when there is no active plan or no yearly match.
        addDisposable(
            switchToYearlySubject
                .withLatestFrom(subscriptionsResponseSubject) { _, subscriptionsResponse ->
                    OptionalSubscription(
                        subscriptionsResponse.subscriptions.firstOrNull { subscription ->
                            val activeSubscription = subscriptionsResponse.active_subscription
                            activeSubscription != null && activeSubscription == subscription.platform_sku
                        }?.let { subscription ->
                            subscriptionsResponse.subscriptions
                                .firstOrNull {
                                    "year" == it.interval && it.subscribeType() == subscription.subscribeType()
                                }
                        }
                    )
                }
                .filter { it.value != null }
                .map { it.value!! }
                .subscribe {
                    buyBasePlan(it.platform_sku, true)
                }
        )

        // Refetches the current device's subscriptions after a purchase, so the summary shows the
        // new plan.
        addDisposable(
            purchaseSuccess()
                .withLatestFrom(repository.currentDevice()) { _, currentDevice -> currentDevice }
                .subscribe { fetchSubscriptionsSubject.onNext(it) }
        )

        // The interval is "year" only when the picker has year selected. A missing picker model
        // falls back to "month".
        addDisposable(
            selectPlanSubject
                .withLatestFrom(
                    dataModel,
                    subscriptionsResponseSubject
                ) { _, dataModel, subscriptionsResponse ->
                    val interval = if (dataModel.carePlusSubscribeSelectionDataModel?.isYearSelected == true) "year" else "month"

                    // first throws NoSuchElementException inside this subscriber if no plan
                    // matches both the interval and the chosen type.
                    subscriptionsResponse.subscriptions.first { subscription ->
                        subscription.interval == interval &&
                                subscription.subscribeType() == dataModel.carePlusSubscribeSelectionDataModel?.subscribeType
                    }.platform_sku to true
                }
                .subscribe { buyBasePlan(it.first, it.second) }
        )

        // Rebuilt on each subscriptions response, using the current device for its name and
        // ownership flag.
        addDisposable(
            subscriptionsResponseSubject
                .withLatestFrom(repository.currentDevice()) { subscriptionsResponse, currentDevice ->

                    val yearlyPricesMap = HashMap<SubscribeType, Pair<String, String?>>()
                    val monthlyPricesMap = HashMap<SubscribeType, Pair<String, String?>>()

                    val decimalFormat = NumberFormat.getCurrencyInstance()
                    decimalFormat.maximumFractionDigits = 2
                    decimalFormat.currency = Currency.getInstance("USD")

                    val wholeFormat = NumberFormat.getCurrencyInstance()
                    wholeFormat.maximumFractionDigits = 0
                    wholeFormat.currency = Currency.getInstance("USD")

                    // Every SubscribeType needs both a monthly and a yearly plan, or first throws.
                    // For example, monthly 9.99 and yearly 99.99 give yearly ("$99.99", "$20") and
                    // monthly ("$9.99", null).
                    SubscribeType.values().forEach { subscribeType ->
                        val monthlyPrice = subscriptionsResponse.subscriptions.first {
                            "month" == it.interval && it.subscribeType() == subscribeType
                        }.price
                        val yearlySubscription = subscriptionsResponse.subscriptions.first {
                            "year" == it.interval && it.subscribeType() == subscribeType
                        }
                        val yearlyPrice = yearlySubscription.price
                        // amount saved per year compared to paying monthly
                        val saved = (monthlyPrice * 12f) - yearlyPrice
                        val savedFormatted = wholeFormat.format(saved)

                        val formatted = decimalFormat.format(yearlyPrice) to savedFormatted
                        val monthlyFormatted = decimalFormat.format(monthlyPrice) to null

                        yearlyPricesMap[subscribeType] = formatted
                        monthlyPricesMap[subscribeType] = monthlyFormatted
                    }

                    val carePlusSubscribeSelectionDataModel =
                        CarePlusSubscribeSelectionDataModel(
                            deviceName = currentDevice.subjectName,
                            isDeviceOwner = currentDevice.isPrimaryUser(),
                            priceBundleYearly = yearlyPricesMap,
                            priceBundleMonthly = monthlyPricesMap
                        )

                    // Each new response builds a fresh picker model. Any field not passed here
                    // takes the constructor's default, replacing earlier selectYear and
                    // selectSubscribeType choices.
                    CarePlusSubscribeSelectionDataModel(
                        deviceName = currentDevice.subjectName,
                        isDeviceOwner = currentDevice.isPrimaryUser(),
                        priceBundleYearly = yearlyPricesMap,
                        priceBundleMonthly = monthlyPricesMap
                    )
                }
                .subscribe {
                    // Replaces only the picker model inside the screen model.
                    _dataModel.value?.copy(carePlusSubscribeSelectionDataModel = it)
                        ?.let { newDataModel -> _dataModel.onNext(newDataModel) }
                }
        )

        addDisposable(
            subscriptionPlatformSubject
                .subscribe { platform ->
                    _dataModel.value?.copy(subscriptionPlatform = platform)?.let { newDataModel ->
                        _dataModel.onNext(newDataModel)
                    }
                }
        )

        // Raises the error flag on a purchase failure. Only dismissError clears it.
        addDisposable(
            purchaseError()
                .subscribe {
                    _dataModel.value
                        ?.copy(displayError = true)
                        ?.let { newDataModel -> _dataModel.onNext(newDataModel) }
                }
        )
    }

    /**
     * position indexes the device list as last emitted by the repository.
     */
    fun selectDevice(position: Int) {
        selectDeviceSubject.onNext(position)
    }

    fun switchToYearly() {
        switchToYearlySubject.onNext(Unit)
    }

    fun selectPlan() {
        selectPlanSubject.onNext(Unit)
    }

    /**
     * Clears the flag raised by purchaseError().
     */
    fun dismissError() {
        _dataModel.value
            ?.copy(displayError = false)
            ?.let { newDataModel -> _dataModel.onNext(newDataModel) }
    }

    fun deviceNames(): Observable<List<String>> = deviceNamesSubject

    fun deviceIndexChanged(): Observable<Int> = deviceIndexChangedSubject

    /**
     * Has no effect until the first subscriptions response has built the picker model. The yearly
     * flag set here decides which interval selectPlan buys.
     */
    fun selectYear(isYearSelected: Boolean) {
        _dataModel.value
            ?.carePlusSubscribeSelectionDataModel
            ?.copy(isYearSelected = isYearSelected)?.let { carePlusSubscribeSelectionDataModel ->

                _dataModel.value
                    ?.copy(carePlusSubscribeSelectionDataModel = carePlusSubscribeSelectionDataModel)
                    ?.let { newDataModel -> _dataModel.onNext(newDataModel) }
            }
    }

    /**
     * Like selectYear, it does nothing before the picker model exists. selectPlan matches the
     * chosen type against each plan's subscribeType() to find the SKU.
     */
    fun selectSubscribeType(subscribeType: SubscribeType) {
        _dataModel.value
            ?.carePlusSubscribeSelectionDataModel
            ?.copy(subscribeType = subscribeType)?.let { carePlusSubscribeSelectionDataModel ->

                _dataModel.value
                    ?.copy(carePlusSubscribeSelectionDataModel = carePlusSubscribeSelectionDataModel)
                    ?.let { newDataModel -> _dataModel.onNext(newDataModel) }
            }
    }
}
