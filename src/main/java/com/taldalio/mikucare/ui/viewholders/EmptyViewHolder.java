/*
 * A placeholder row that binds nothing and leaves clicks to the base class's empty handler.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;

public class EmptyViewHolder extends MikuViewHolder {

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Object data) {
        // do nothing
    }
}
