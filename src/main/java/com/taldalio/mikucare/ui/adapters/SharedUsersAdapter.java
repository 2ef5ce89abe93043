/*
 * Lists shared users in one section, binding each SharedUser to a SharedUserViewHolder that
 * reports to the delegate.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.SharedUser;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.ui.viewholders.SharedUserViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SharedUsersAdapter extends MikuAdapter {
    private final Delegate delegate;
    public SharedUsersAdapter(Delegate delegate) {
        this.delegate = delegate;
        // Creates the empty section 0 that takeData later replaces by index.
        insertSection(0, new ArrayList<>());
    }


    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        return new SharedUserViewHolder(view, delegate);
    }

    /**
     * Every call swaps in a copy of the full list and redraws everything.
     */
    public void takeData(List<SharedUser> data) {
        setSection(0, data);
        notifyDataSetChanged();
    }

    @Override
    protected int layout(int position) {
        return R.layout.viewholder_shared_user;
    }

    public interface Delegate extends
            SharedUserViewHolder.Delegate
    {}
}
