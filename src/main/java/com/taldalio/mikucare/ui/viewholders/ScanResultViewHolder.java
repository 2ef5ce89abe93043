/*
 * Shows the SSID of a platform Wi-Fi ScanResult, passed through Crypto.cleanUtf8. When the row is
 * tapped, the bound result is handed to the delegate.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Crypto;

public class ScanResultViewHolder extends MikuViewHolder {

    private final TextView ssidTextView;

    private ScanResult scanResult;

    private final Delegate delegate;

    public ScanResultViewHolder(View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
        ssidTextView = itemView.findViewById(R.id.text_ssid);
    }

    @Override
    public void bindData(Object object) {
        scanResult = (ScanResult) object;
        String ssid = Crypto.cleanUtf8(scanResult.SSID);
        ssidTextView.setText(ssid);
    }

    /**
     * Does not call super.onClick, so here only the delegate responds to the tap.
     */
    @Override
    public void onClick(View v) {
        delegate.scanResultClicked(scanResult);
    }

    public interface Delegate {

        void scanResultClicked(ScanResult scanResult);
    }
}
