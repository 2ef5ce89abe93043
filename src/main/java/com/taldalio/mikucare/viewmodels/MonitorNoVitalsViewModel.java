/*
 * Lets a screen read and change vitals tracking: the repository's flag is mirrored into a
 * BehaviorSubject, and toggleTrackVitals writes to the repository, so the observed value changes
 * only when the repository's stream emits.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import timber.log.Timber;

public class MonitorNoVitalsViewModel extends MikuViewModel{
    private BehaviorSubject<Boolean> isTrackingVitals = BehaviorSubject.create();

    public MonitorNoVitalsViewModel(MikuApplication application) {

        super(application);

        repository.isTrackingVitals().subscribe(isTrackingVitals);
    }

    public void toggleTrackVitals(boolean on) {
        Timber.d("toggle track vitals: %s", on);

        repository.setTrackingVitals(on);
    }

    public Observable<Boolean> isTrackingVitals() {
        return isTrackingVitals;
    }
}
