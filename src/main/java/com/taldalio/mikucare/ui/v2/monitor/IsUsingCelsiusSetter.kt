/*
 * Publishes the Celsius preference into the shared BehaviorSubject, so current and later
 * subscribers see the newest value.
 */
package com.taldalio.mikucare.ui.v2.monitor

import io.reactivex.subjects.BehaviorSubject

private class IsUsingCelsiusSetter(private val isUsingCelsius: BehaviorSubject<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(isUsingCelsiusPref: Boolean) {
        isUsingCelsius.onNext(isUsingCelsiusPref)
    }
}
