/*
 * Turns the current device id and analytics time into a deduplicated device-and-date stream and,
 * for each emission, publishes LOADING and then a SUCCESS data model on dataModel. A locked
 * historical tab yields placeholder sessions flagged true, and an unlocked one fetches sessions
 * from the API gateway, flagged false. The subscriptions are wired in init, so loading starts once
 * both sources have emitted.
 */
package com.taldalio.mikucare.ui.v2.historicalsession

import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.libs.LoadedValue
import com.taldalio.mikucare.viewmodels.MikuViewModel
import com.taldalio.mikucare.viewmodels.data.DeviceDate
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.BiPredicate
import io.reactivex.subjects.BehaviorSubject
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class HistoricalSessionViewModel(application: MikuApplication) : MikuViewModel(application) {
    private val dateSubject: BehaviorSubject<DateTime> = BehaviorSubject.create()
    private val _dataModel = BehaviorSubject.create<LoadedValue<HistoricalSessionDataModel, Error>>()
    /**
     * Read-only view of the state subject; because it is backed by a BehaviorSubject, late
     * subscribers immediately receive the latest state.
     */
    val dataModel: Observable<LoadedValue<HistoricalSessionDataModel, Error>> = _dataModel
    val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

    fun currentDeviceId(): String {
        return repository.currentDeviceId
    }

    init {
        val currentDeviceIdWithTimeChangeSubject: BehaviorSubject<DeviceDate> = BehaviorSubject
            .create()
        val currentDeviceIdWithWeekChangeSubject: BehaviorSubject<DeviceDate> = BehaviorSubject
            .create()

        // combineLatest emits nothing until both the device id and a date have arrived, then emits
        // again when either one changes.
        Observable.combineLatest(
            repository.currentDeviceId(),
            dateSubject,
            BiFunction<String, DateTime, DeviceDate> { id, date ->
                DeviceDate(id, date)
            }
        )
            .distinctUntilChanged(BiPredicate<DeviceDate, DeviceDate> { t1, t2 ->
                t1.deviceId == t2.deviceId && t1.formattedDate == t2.formattedDate
            })
            .subscribe(currentDeviceIdWithTimeChangeSubject)

        currentDeviceIdWithTimeChangeSubject
            .map {
                DeviceDate(it.deviceId, it.date.minusDays(1))
            }
            .subscribe(currentDeviceIdWithWeekChangeSubject)

        repository.analyticsTime().subscribe(dateSubject)

        addDisposable(
            currentDeviceIdWithTimeChangeSubject
                .filter { repository.currentDevice.showHistoricalTab() }
                .doOnEach { _dataModel.onNext(LoadedValue.LOADING) }
                .switchMapSingle {
                    if (!repository.currentDevice.showUnlockedHistoricalTab()) {
                        // Locked tab: show placeholder sessions instead of real data
                        val list = mockHistoricalSessionList(it.date)
                        Single.just(HistoricalSessionDataModel(list, true))
                    } else {
                        apiGatewayClient.historicalSessionList(it.deviceId, it.formattedDate)
                            .map { sessionList -> HistoricalSessionDataModel(sessionList, false) }
                            .onErrorResumeNext(ErrorHandlerFunction())
                    }
                }
                .subscribe { _dataModel.onNext(LoadedValue.SUCCESS(it)) }
        )
    }

}
