/*
 * Shows a single section of StringData rows through GenericViewHolder, with every row reporting to
 * one delegate.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.data.StringData;
import com.taldalio.mikucare.ui.viewholders.GenericViewHolder;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;

import java.util.Collections;
import java.util.List;

public class StringAdapter extends MikuAdapter {
    private final Delegate delegate;

    public StringAdapter(Delegate delegate) {
        this.delegate = delegate;

        // Section 0 must exist before takeData, which only replaces sections.
        insertSection(0, Collections.emptyList());
    }

    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        return new GenericViewHolder(view, delegate);
    }

    public void takeData(List<StringData> data) {
        // A null list keeps the current rows, yet notifyDataSetChanged below still redraws the
        // list.
        if (data != null)
            setSection(0, data);
        notifyDataSetChanged();
    }

    @Override
    protected int layout(int position) {
        return R.layout.viewholder_generic;
    }

    public interface Delegate extends
            GenericViewHolder.Delegate
    {}
}
