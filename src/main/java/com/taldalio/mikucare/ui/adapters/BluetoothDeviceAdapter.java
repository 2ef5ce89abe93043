/*
 * Lists Bluetooth devices in a single section, binding each one to a BluetoothDeviceViewHolder
 * that reports to the delegate.
 */
package com.taldalio.mikucare.ui.adapters;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.viewholders.BluetoothDeviceViewHolder;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends MikuAdapter {
    private final Delegate delegate;

    public BluetoothDeviceAdapter(Delegate delegate) {
        this.delegate = delegate;

        // Creates the empty section 0 that takeData later replaces; setSection would throw if it
        // were missing.
        insertSection(0, new ArrayList<>());
    }

    /**
     * The list is copied into the adapter, then the whole view is redrawn.
     */
    public void takeData(List<BluetoothDevice> data) {
        setSection(0, data);
        notifyDataSetChanged();
    }

    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        return new BluetoothDeviceViewHolder(view, delegate);
    }

    @Override
    protected int layout(int position) {
        return R.layout.viewholder_bluetooth_device;
    }

    public interface Delegate extends
            BluetoothDeviceViewHolder.Delegate
    {}
}
