/*
 * Base for the app's list rows. Each holder registers itself as its item view's click listener,
 * and bindData takes an untyped item that each subclass casts to its own type.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class MikuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    MikuViewHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(this);
    }

    public abstract void bindData(Object data);

    // region View.OnClickListener
    @Override
    public void onClick(View v) {
    }
    // endregion
}
