/*
 * View-only fragment for the update panel: newInstance builds it with an empty argument bundle and
 * onCreateView inflates its fixed layout, with no subscriptions or state of its own.
 */
package com.taldalio.mikucare.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.taldalio.mikucare.R;

/**
 * Panel shown while the device installs a critical update (monitor state 8); it only shows its
 * layout.
 */
public class MonitorUpdateFragment extends MikuFragment {

    public static MonitorUpdateFragment newInstance() {
        Bundle args = new Bundle();
        MonitorUpdateFragment fragment = new MonitorUpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_monitor_update, container, false);
    }
}
