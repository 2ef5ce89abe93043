/*
 * Pushes each DeviceUser into a BehaviorSubject, which emits it and holds it as the latest value
 * for any subscriber that joins later.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.data.DeviceUser

import io.reactivex.subjects.BehaviorSubject

class MonitorViewModelV2Lambda114(
    private val deviceUserSubject: BehaviorSubject<DeviceUser>
) : Function1<DeviceUser, Unit> {
    override fun invoke(deviceUser: DeviceUser) {
        deviceUserSubject.onNext(deviceUser)
    }
}
