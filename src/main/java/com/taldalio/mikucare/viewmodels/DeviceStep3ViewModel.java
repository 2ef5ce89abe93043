/*
 * Feeds the Wi-Fi setup step. Adapter clicks on scan results and connection outcomes are pushed
 * into subjects. connected() reports a network change only when it is a device hotspot, and
 * inherited server errors are relayed to the main thread as deviceError().
 */
package com.taldalio.mikucare.viewmodels;

import android.net.wifi.ScanResult;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.ui.adapters.ScanResultsAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

public class DeviceStep3ViewModel extends MikuViewModel implements ScanResultsAdapter.Delegate {

    private static final String MIKU_DEVICE_NAME = "miku-";

    private final PublishSubject<ScanResult> scanResultSelected = PublishSubject.create();
    private final PublishSubject<Boolean> connectSuccess = PublishSubject.create();
    private final PublishSubject<String> connected = PublishSubject.create();
    private final PublishSubject<String> deviceError = PublishSubject.create();

    @Override
    public void scanResultClicked(ScanResult scanResult) {
        scanResultSelected.onNext(scanResult);
    }

    public void connect(boolean success) { connectSuccess.onNext(success); }

    /**
     * Expects the SSID in its quoted form, as Android reports UTF-8 network names. For example,
     * miku-1 wrapped in double quotes passes, while the same name without quotes is ignored. A
     * null ssid throws.
     */
    public void changeConnection(String ssid) {
        if(ssid.startsWith("\"" + MIKU_DEVICE_NAME))
            connected.onNext(ssid);
    }

    public Observable<String> connected() { return connected; }

    public Observable<String> deviceError() { return deviceError; }

    public DeviceStep3ViewModel(MikuApplication application) {
        super(application);

        serverError
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deviceError);

    }
}
