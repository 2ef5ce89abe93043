/*
 * Shows a text row colored by selection. On click it reports the row's text, not the StringData,
 * to the Delegate.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.data.StringData;

public class GenericViewHolder extends MikuViewHolder {

    final TextView titleTextView;
    /**
     * Kept from the last bind so that onClick reports the text currently shown.
     */
    StringData data;
    final Delegate delegate;

    public GenericViewHolder(View itemView, Delegate delegate) {
        super(itemView);

        this.delegate = delegate;
        titleTextView = itemView.findViewById(R.id.text_title);
    }

    @Override
    public void bindData(Object theObject) {
        data = (StringData) theObject;

        titleTextView.setText(data.text);

        int color;
        // Selected rows use blue3 and others gray5. Setting the color in both cases clears the
        // state left by a recycled row.
        if (data.isSelected) {
            color = itemView.getResources().getColor((R.color.blue3));
        } else {
            color = itemView.getResources().getColor((R.color.gray5));
        }
        titleTextView.setTextColor(color);
    }

    @Override
    public void onClick(View v) {
        delegate.genericClick(data.text);
    }

    public interface Delegate {
        void genericClick(String text);
    }
}
