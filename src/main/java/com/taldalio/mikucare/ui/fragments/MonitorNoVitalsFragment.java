/*
 * Shows the no-vitals screen, whose only control is a vitals switch. The switch is reset to off
 * when created and on every resume. Each user click passes the switch's new state to
 * toggleTrackVitals.
 */
package com.taldalio.mikucare.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.viewmodels.MonitorNoVitalsViewModel;

public class MonitorNoVitalsFragment extends MikuFragment {
    private SwitchCompat vitalsSwitch;

    private MonitorNoVitalsViewModel viewModel;

    public static MonitorNoVitalsFragment newInstance() {
        Bundle args = new Bundle();
        MonitorNoVitalsFragment fragment = new MonitorNoVitalsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new MonitorNoVitalsViewModel(application());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_no_vitals, container, false);

        vitalsSwitch = (SwitchCompat) view.findViewById(R.id.switch_vitals);
        if (vitalsSwitch != null) {
            // The switch always starts off, whatever the layout declares.
            vitalsSwitch.setChecked(false);
            // Only clicks reach toggleTrackVitals; the programmatic resets here and in onResume
            // fire no click.
            addDisposable(RxView.clicks(vitalsSwitch)
                    .subscribe(o -> viewModel.toggleTrackVitals(vitalsSwitch.isChecked())));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (vitalsSwitch != null) {
            // Returning to this screen shows the switch off again, even if the user turned it on
            // before leaving.
            vitalsSwitch.setChecked(false);
        }
    }

    @Override
    public void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
