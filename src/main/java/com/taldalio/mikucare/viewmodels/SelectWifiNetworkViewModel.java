/*
 * Forwards each network the adapter reports as clicked to promptPassword() subscribers. It uses a
 * PublishSubject, so a click with no subscriber at that moment is lost, and late subscribers see
 * only later clicks.
 */
package com.taldalio.mikucare.viewmodels;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.WifiNetwork;
import com.taldalio.mikucare.ui.adapters.WifiNetworksAdapter;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class SelectWifiNetworkViewModel extends MikuViewModel implements WifiNetworksAdapter.Delegate {

    private final PublishSubject<WifiNetwork> wifiClickedSubject = PublishSubject.create();

    public Observable<WifiNetwork> promptPassword() {
        return wifiClickedSubject;
    }

    public SelectWifiNetworkViewModel(MikuApplication application) {
        super(application);
    }

    @Override
    public void wifiClicked(WifiNetwork network) {
        wifiClickedSubject.onNext(network);
    }
}
