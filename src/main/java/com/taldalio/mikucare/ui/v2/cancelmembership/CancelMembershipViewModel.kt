/*
 * Drives the cancel-membership screen by keeping its whole state in one CancelMembershipDataModel
 * held in a behavior subject, where each change pushes a copy of the last model. At construction,
 * the init block loads the cancel reason choices once and fetches subscriptions whenever the
 * current device changes. It matches the active SKU against that list to track the current
 * subscription. UI calls feed subjects: confirming a cancel emits the current SKU to
 * openPlayStoreSubscriptions, and submitting reasons posts them for the current device, then moves
 * the step to Confirm. Each subscription is handed to addDisposable.
 */
package com.taldalio.mikucare.ui.v2.cancelmembership

import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.models.CancelReason
import com.taldalio.mikucare.models.OptionalString
import com.taldalio.mikucare.models.OptionalSubscription
import com.taldalio.mikucare.models.Subscription
import com.taldalio.mikucare.services.requests.CancelSubscriptionRequest
import com.taldalio.mikucare.ui.v2.billing.BillingViewModel
import com.taldalio.mikucare.ui.v2.cancelmembership.CancelMembershipDataModel.CancelStep
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class CancelMembershipViewModel(application: MikuApplication) : BillingViewModel(application) {

  /**
   * Starting with a default model gives the value?.run updates below a model to copy from the
   * first event.
   */
  private val _dataModel =
      BehaviorSubject.createDefault(CancelMembershipDataModel())
  val dataModel = _dataModel as Observable<CancelMembershipDataModel>

  private val subscriptionsSubject = BehaviorSubject.create<List<Subscription>>()
  private val activeSubscriptionSubject = BehaviorSubject.create<OptionalString>()
  private val currentSubscriptionSubject = BehaviorSubject.create<Subscription>()
  /**
   * Publish subjects carry one-shot taps and do not replay them to later subscribers, unlike the
   * behavior subjects above, which keep their last value.
   */
  private val confirmCancelSubscriptionSubject = PublishSubject.create<Unit>()
  private val openPlayStoreSubscriptionsSubject = PublishSubject.create<String>()
  private val submitReasonsSubject = PublishSubject.create<Unit>()

  init {
    // A throwaway subject acts as a single trigger, so the reason choices are fetched once, when
    // the view model is built.
    PublishSubject.create<Unit>()
      .apply {
        addDisposable(
          this
            .flatMapSingle {
              client.cancelReasonChoices()
                .onErrorResumeNext(ErrorHandlerFunction())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { response ->
              _dataModel.value?.run {
                _dataModel.onNext(copy(choices = response.cancelReasonChoices))
              }
            }
        )
        // This emit must come after the subscribe above, or the publish subject would drop it and
        // no fetch would run.
        onNext(Unit)
      }

    // distinctUntilChanged stops a repeated emission of an equal device from fetching
    // subscriptions again.
    repository.currentDevice()
        .distinctUntilChanged()
        .flatMapSingle { device ->
          client.getDeviceSubscriptions(device.deviceId, "android")
              .onErrorResumeNext(getSubscriptionsErrorFunction())
        }.observeOn(AndroidSchedulers.mainThread()).run {
          addDisposable(this.subscribe { subscriptionResponse ->
            application
                .billingClientLifecycle.addSubscriptions(subscriptionResponse.subscriptions)
            val optionalActiveSubscriptionString = OptionalString(subscriptionResponse.active_subscription)
            activeSubscriptionSubject.onNext(optionalActiveSubscriptionString)
            val activeSubscriptionSkuDetails = subscriptionResponse.subscriptions.find {
              it.platform_sku == optionalActiveSubscriptionString.value
            }
            _dataModel.value?.run {
              // If no subscription has a matching SKU, the raw active SKU string is shown as the
              // name, and it is null when there is no active subscription.
              _dataModel.onNext(copy(subscriptionName = activeSubscriptionSkuDetails?.name
                  ?: optionalActiveSubscriptionString.value))
            }
            subscriptionsSubject.onNext(subscriptionResponse.subscriptions)
          })
        }

    // combineLatest waits until both the active SKU and the list have arrived, then re-runs the
    // lookup whenever either changes.
    Observable.combineLatest(
      activeSubscriptionSubject,
      subscriptionsSubject,
      BiFunction<OptionalString, List<Subscription>, OptionalSubscription> { activeSubscription, subscriptions ->
        val activeSubscriptionSkuDetails =
            subscriptions.find { it.platform_sku == activeSubscription.value }
        OptionalSubscription(activeSubscriptionSkuDetails)
      })
        .filter { it.value != null }
        .map { it.value!! }
        .run {
          addDisposable(this.subscribe({
            currentSubscriptionSubject.onNext(it)
          }))
        }

    // withLatestFrom drops a confirm tap that arrives before any current subscription is known.
    confirmCancelSubscriptionSubject
      .withLatestFrom(currentSubscriptionSubject,
        BiFunction<Unit, Subscription, Subscription> { _, subscription ->
          subscription
        })
        .run {
          addDisposable(this.subscribe { subscription ->
            openPlayStoreSubscriptionsSubject.onNext(subscription.platform_sku)
          })
        }

    repository.currentDevice().run {
      addDisposable(this.subscribe { device ->
        _dataModel.value?.run {
          _dataModel.onNext(copy(deviceName = device.subjectName))
        }
      })
    }

    // The request is built at tap time from the latest model, so it uses the reasons and the
    // other-reason text as they stand then.
    submitReasonsSubject
      .withLatestFrom(repository.currentDeviceId(),
          BiFunction<Unit, String?, Pair<String, CancelSubscriptionRequest>> { _, currentDevice ->
        val selectedReasonIds = _dataModel.value?.selectedReasons?.map { it.cancelReasonId }
        val otherReason = _dataModel.value?.otherReason
        Pair(currentDevice!!, CancelSubscriptionRequest(selectedReasonIds, otherReason))
      })
        .flatMapSingle {
          client.cancelDeviceSubscription(it.first, it.second)
              .onErrorResumeNext(ErrorHandlerFunction())
        }
        .observeOn(AndroidSchedulers.mainThread())
        .run {
          // Each response that reaches this subscriber moves the step to Confirm.
          addDisposable(this.subscribe {
            _dataModel.value?.run {
              _dataModel.onNext(copy(currentStep = CancelStep.Confirm))
            }
          })
        }
  }

  fun toStepClick(cancelStep: CancelStep) {
    _dataModel.value?.run {
      _dataModel.onNext(copy(currentStep = cancelStep))
    }
  }

  /**
   * Sends the reasons; the step moves to Confirm once the server has them.
   */
  fun submitReasonClick() {
    submitReasonsSubject.onNext(Unit)
  }

  fun cancelReasonClick(reason: CancelReason) {
    // Toggles the reason. For example, with the selection [A], tapping A leaves [] and tapping B
    // gives [A, B].
    val selectedMutableList = _dataModel.value?.selectedReasons?.toMutableList() ?: mutableListOf()
    if (selectedMutableList.contains(reason)) {
      selectedMutableList.remove(reason)
    } else selectedMutableList.add(reason)
    _dataModel.value?.run {
      _dataModel.onNext(copy(selectedReasons = selectedMutableList))
    }
  }

  fun otherReasonChange(reason: String) {
    _dataModel.value?.run {
      _dataModel.onNext(copy(otherReason = reason))
    }
  }

  fun confirmCancelSubscription() {
    confirmCancelSubscriptionSubject.onNext(Unit)
  }

  /**
   * The view subscribes to this to learn which SKU to open in the Play Store after a confirm tap.
   */
  fun openPlayStoreSubscriptions(): Observable<String> = openPlayStoreSubscriptionsSubject
}
