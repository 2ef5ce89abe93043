/*
 * Forwards each hide-foreground-audio flag into a BehaviorSubject, which emits it to current
 * subscribers and keeps it as the latest value for later ones.
 */
package com.taldalio.mikucare.ui.v2.monitor

import io.reactivex.subjects.BehaviorSubject

class MonitorViewModelV2Lambda106(
    private val hideForegroundAudioInfoSubject: BehaviorSubject<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(isForegroundAudioMuted: Boolean) {
        hideForegroundAudioInfoSubject.onNext(isForegroundAudioMuted)
    }
}
