/*
 * Shows a device's subject name and sends two gestures to the delegate. A row tap goes to
 * clickDevice, and a tap on the button_trash button goes to clickRemoveDevice; both pass the
 * device stored by the latest bindData.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;

public class SharedDeviceViewHolder extends MikuViewHolder {

    private final TextView nameTextView;

    private Device device;

    private final Delegate delegate;

    public SharedDeviceViewHolder(View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
        nameTextView = itemView.findViewById(R.id.text_name);

        // Wired once, in the constructor. The lambda reads the device field when tapped, so it
        // always acts on the current bind.
        ImageButton messageButton = itemView.findViewById(R.id.button_trash);
        messageButton.setOnClickListener(v -> clickTrash());
    }

    @Override
    public void bindData(Object object) {
        device = (Device) object;

        String subjectName = device.realmGet$subjectName();
        nameTextView.setText(subjectName);
    }

    @Override
    public void onClick(View v) {
        delegate.clickDevice(device);
    }

    private void clickTrash() {
        delegate.clickRemoveDevice(device);
    }

    public interface Delegate {

        void clickDevice(Device device);

        void clickRemoveDevice(Device device);
    }
}
