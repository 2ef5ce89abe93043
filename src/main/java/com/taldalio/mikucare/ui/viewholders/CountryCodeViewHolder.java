/*
 * A package-private view holder that binds nothing; clicks reach only the base class's empty
 * handler.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;

class CountryCodeViewHolder extends MikuViewHolder {

    public CountryCodeViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Object data) {
    }
}
