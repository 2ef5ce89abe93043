/*
 * Lists devices in a single section as shared-device rows, with each SharedDeviceViewHolder
 * reporting to the delegate.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.ui.viewholders.SharedDeviceViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsAdapter extends MikuAdapter {
    private final Delegate delegate;

    public DeviceSettingsAdapter(Delegate delegate) {
        this.delegate = delegate;

        // Section 0 is added empty so that takeData can replace it by index.
        insertSection(0, new ArrayList<>());
    }

    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        return new SharedDeviceViewHolder(view, delegate);
    }

    /**
     * Replaces all rows with a copy of the given devices and redraws the list.
     */
    public void takeData(List<Device> data) {
        setSection(0, data);
        notifyDataSetChanged();
    }

    @Override
    protected int layout(int position) {
        return R.layout.viewholder_shared_device;
    }


    public interface Delegate extends
            SharedDeviceViewHolder.Delegate
    {}
}
