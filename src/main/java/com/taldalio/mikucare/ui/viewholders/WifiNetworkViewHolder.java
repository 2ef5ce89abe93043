/*
 * Shows a Wi-Fi network's SSID, passed through Crypto.cleanUtf8, and displays the image_5ghz badge
 * when the channel number is above 11. A tap passes the bound network to the delegate.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Crypto;
import com.taldalio.mikucare.models.WifiNetwork;

public class WifiNetworkViewHolder extends MikuViewHolder {

    private final TextView ssidTextView;

    private WifiNetwork wifiNetwork;

    private final Delegate delegate;

    public WifiNetworkViewHolder(View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
        ssidTextView = itemView.findViewById(R.id.text_ssid);
    }

    @Override
    public void bindData(Object object) {
        wifiNetwork = (WifiNetwork) object;
        String ssid = Crypto.cleanUtf8(wifiNetwork.ssid);
        ssidTextView.setText(ssid);

        ImageView is5ghzImageView = itemView.findViewById(R.id.image_5ghz);
        // Channels up to 11 hide the badge and higher channels show it; for example, 6 hides it
        // and 36 shows it. GONE also frees the badge's space, and the else branch resets a badge
        // left visible by an earlier bind.
        if (wifiNetwork.channel > 11) {
            is5ghzImageView.setVisibility(View.VISIBLE);
        } else {
            is5ghzImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        delegate.wifiClicked(wifiNetwork);
    }

    public interface Delegate {

        void wifiClicked(WifiNetwork wifiNetwork);
    }
}
