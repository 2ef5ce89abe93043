/*
 * Relays a network name from changeConnection to currentNetwork observers; a PublishSubject
 * replays nothing, so only observers already subscribed at the call receive it.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class WifiSettingsViewModel extends MikuViewModel {

    private final PublishSubject<String> currentNetwork = PublishSubject.create();

    public void changeConnection(String network) {
        currentNetwork.onNext(network);
    }

    public Observable<String> currentNetwork() {
        return currentNetwork;
    }

    public WifiSettingsViewModel(MikuApplication application) {
        super(application);
    }
}
