/*
 * Shows the SSID of a saved network, passed through Crypto.cleanUtf8. A tap on the row's delete
 * button is reported to the delegate, together with the network from the latest bind.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Crypto;
import com.taldalio.mikucare.models.WifiNetworkScan;

public class SavedNetworkViewHolder extends MikuViewHolder {

    private WifiNetworkScan network;

    private final Delegate delegate;

    public SavedNetworkViewHolder(View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
        ImageButton trashButton = itemView.findViewById(R.id.button_delete);
        trashButton.setOnClickListener(v -> clickTrash());
    }

    @Override
    public void bindData(Object object) {
        network = (WifiNetworkScan) object;
        TextView ssidTextView = itemView.findViewById(R.id.text_ssid);
        ssidTextView.setText(Crypto.cleanUtf8(network.ssid));
    }

    /**
     * Passes whichever network the most recent bindData stored; before any bind, that field is
     * still null.
     */
    private void clickTrash() {
        delegate.clickDeleteNetwork(network);
    }

    public interface Delegate {

        void clickDeleteNetwork(WifiNetworkScan network);
    }
}
