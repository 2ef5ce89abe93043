/*
 * Publishes the current device's subject name for display, and substitutes "Unknown" when the name
 * is null.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Update the device.
 *
 */

public class OtaViewModel extends MikuViewModel {

    /**
     * A BehaviorSubject, so a view that subscribes after the device has emitted still receives the
     * latest name.
     */
    private final BehaviorSubject<String> subjectNameSubject = BehaviorSubject.create();

    public Observable<String> subjectName() {
        return subjectNameSubject;
    }

    public OtaViewModel(MikuApplication application) {
        super(application);

        // Get the name of the current device
        repository.currentDevice()
                .map(device -> device.realmGet$subjectName() != null ? device.realmGet$subjectName() : "Unknown")
                .subscribe(subjectNameSubject);
    }
}
