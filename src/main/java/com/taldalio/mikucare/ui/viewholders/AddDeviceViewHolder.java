/*
 * A row that starts adding a device. It binds no data, and a click, wired by the base class, calls
 * the Delegate's addDeviceClicked.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;

public class AddDeviceViewHolder extends MikuViewHolder {

    private final Delegate delegate;

    public AddDeviceViewHolder(View itemView, Delegate delegate) {
        super(itemView);

        this.delegate = delegate;
    }

    public interface Delegate {
        void addDeviceClicked();
    }

    @Override
    public void bindData(Object data) {
        // nothing to bind
    }

    // region View.OnClickListener
    @Override
    public void onClick(View v) {
        delegate.addDeviceClicked();
    }
}
// endregion
