/*
 * Shows a device section header whose bound data is the name string itself.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import com.taldalio.mikucare.R;

public class DeviceHeaderViewHolder extends MikuViewHolder {

    final TextView textView;

    public DeviceHeaderViewHolder(View itemView) {
        super(itemView);

        textView = itemView.findViewById(R.id.text_name);
    }

    @Override
    public void bindData(Object data) {
        // Non-string data throws ClassCastException here.
        String name = (String) data;

        textView.setText(name);
    }
}
