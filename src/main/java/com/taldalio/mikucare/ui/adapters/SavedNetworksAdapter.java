/*
 * Lists Wi-Fi network scan entries in one section as saved-network rows, with each
 * SavedNetworkViewHolder reporting to the delegate.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.WifiNetworkScan;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.ui.viewholders.SavedNetworkViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SavedNetworksAdapter extends MikuAdapter {

    private final Delegate delegate;

    public SavedNetworksAdapter(Delegate delegate) {
        this.delegate = delegate;

        // Adds the empty section 0 that takeData replaces; without it setSection would fail.
        insertSection(0, new ArrayList<>());
    }

    /**
     * Replaces all rows with a copy of the list and redraws the whole view.
     */
    public void takeData(List<WifiNetworkScan> data) {
        setSection(0, data);
        notifyDataSetChanged();
    }

    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        return new SavedNetworkViewHolder(view, delegate);
    }

    @Override
    protected int layout(int position) {
        return R.layout.viewholder_saved_network;
    }

    public interface Delegate extends SavedNetworkViewHolder.Delegate {}
}
