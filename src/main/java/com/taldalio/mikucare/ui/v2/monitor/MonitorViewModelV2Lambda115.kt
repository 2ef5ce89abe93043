/*
 * Pushes each device-active flag into a BehaviorSubject so the latest state is emitted and kept
 * for late subscribers.
 */
package com.taldalio.mikucare.ui.v2.monitor

import io.reactivex.subjects.BehaviorSubject

class MonitorViewModelV2Lambda115(
    private val distinctIsActiveSubject: BehaviorSubject<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(deviceIsActive: Boolean) {
        distinctIsActiveSubject.onNext(deviceIsActive);
    }
}
