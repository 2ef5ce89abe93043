/*
 * Pushes each video quality value into the shared BehaviorSubject, whose latest value new
 * subscribers receive first.
 */
package com.taldalio.mikucare.ui.v2.monitor

import io.reactivex.subjects.BehaviorSubject

private class VideoQualityPublisher(private val videoQualitySubject: BehaviorSubject<Int>) : Function1<Int, Unit> {
    override fun invoke(it: Int) {
        videoQualitySubject.onNext(it)
    }
}
