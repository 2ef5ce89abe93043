/*
 * Shows the locked state of the vitals monitor. onCreateView inflates the locked layout and, when
 * that layout holds the paywall ComposeView, passes it to PayWallView with the locked-feature text
 * and a callback. Tapping the pay wall's action asks the host activity to open the subscription
 * page with the "vitals" key.
 */
package com.taldalio.mikucare.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ComposeView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.activities.MikuActivity;
import com.taldalio.mikucare.ui.v2.common.view.PayWallView;

public class MonitorVitalsLockedFragment extends MikuFragment {

    static public MonitorVitalsLockedFragment newInstance() {
        return new MonitorVitalsLockedFragment();
    }

    public MonitorVitalsLockedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_monitor_vitals_locked, container, false);

        // If the layout has no view with this id, the lookup returns null and the fragment shows
        // the plain layout without a pay wall.
        ComposeView payWallComposeView = view.findViewById(R.id.paywall);

        if (payWallComposeView != null) {
            // The cast assumes the host is a MikuActivity. The callback's function type requires a
            // return value, so the lambda returns null.
            PayWallView.INSTANCE.setupPayWall(payWallComposeView, getString(R.string.monitor_vitals_locked_text), () -> {
                ((MikuActivity) getActivity()).launchSubscriptionPage("vitals");
                return null;
            });
        }

        return view;
    }
}
