/*
 * Pushes each received device id into the shared BehaviorSubject, which hands its latest value to
 * new subscribers.
 */
package com.taldalio.mikucare.ui.v2.monitor

import io.reactivex.subjects.BehaviorSubject

private class DeviceIdEmitter(private val deviceId: BehaviorSubject<String>) : Function1<String, Unit> {
    override fun invoke(t: String) {
        deviceId.onNext(t)
    }
}
