/*
 * Lists one Bluetooth device by name. bindData keeps the BluetoothDevice so that a click, wired by
 * the base class, passes that device to the Delegate.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.TextView;

import com.taldalio.mikucare.R;

public class BluetoothDeviceViewHolder extends MikuViewHolder {

    private final Delegate delegate;

    private BluetoothDevice device;

    public interface Delegate {
        void deviceClicked(BluetoothDevice device);
    }

    public BluetoothDeviceViewHolder(View itemView, Delegate delegate) {
        super(itemView);

        this.delegate = delegate;
    }

    @Override
    public void bindData(Object data) {
        device = (BluetoothDevice) data;

        // The name view is looked up again on every bind, and the name is shown exactly as the
        // system reports it.
        TextView textView = itemView.findViewById(R.id.text_name);
        textView.setText(device.getName());
    }

    // region View.OnClickListener
    @Override
    public void onClick(View v) {
        delegate.deviceClicked(device);
    }
}
// endregion
