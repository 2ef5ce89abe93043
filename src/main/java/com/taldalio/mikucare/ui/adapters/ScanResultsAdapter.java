/*
 * Shows Wi-Fi scan results in a single section, one ScanResultViewHolder per result, all sharing
 * one delegate.
 */
package com.taldalio.mikucare.ui.adapters;

import android.net.wifi.ScanResult;
import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.ui.viewholders.ScanResultViewHolder;

import java.util.Collections;
import java.util.List;

public class ScanResultsAdapter extends MikuAdapter {

    private final Delegate delegate;

    public ScanResultsAdapter(Delegate delegate) {
        this.delegate = delegate;

        // Section 0 is created empty up front because setSection can only replace a section that
        // already exists.
        insertSection(0, Collections.emptyList());
    }

    @Override
    protected MikuViewHolder viewHolder(int layout, View view) {
        return new ScanResultViewHolder(view, delegate);
    }

    /**
     * Each call overwrites every row with a copy of the new results.
     */
    public void takeData(List<ScanResult> data) {
        setSection(0, data);
        notifyDataSetChanged();
    }

    @Override
    protected int layout(int position) {
        return R.layout.viewholder_wifi;
    }

    public interface Delegate extends ScanResultViewHolder.Delegate {}
}
