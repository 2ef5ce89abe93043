/*
 * Forwards each hide-background-audio flag into a BehaviorSubject, which keeps the most recent
 * flag for late subscribers as well as emitting it.
 */
package com.taldalio.mikucare.ui.v2.monitor

import io.reactivex.subjects.BehaviorSubject

class MonitorViewModelV2Lambda107(
    private val hideBackgroundAudioInfoSubject: BehaviorSubject<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(isBackgroundAudioMuted: Boolean) {
        hideBackgroundAudioInfoSubject.onNext(isBackgroundAudioMuted)
    }
}
