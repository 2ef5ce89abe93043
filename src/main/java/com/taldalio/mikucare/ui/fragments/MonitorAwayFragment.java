/*
 * Shows the monitor's away screen: a status line with the baby's name, an alarms switch and a
 * notifications row. The switch and the view model's isAlarmsEnabled stream are bound both ways.
 * The row logs an analytics event and then opens notification settings, and the view model decides
 * whether the row is shown. The switch and the row are wired only when the layout contains them.
 */
package com.taldalio.mikucare.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.activities.NotificationSettingsActivity;
import com.taldalio.mikucare.viewmodels.MonitorAwayViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class MonitorAwayFragment extends MikuFragment {
    private MonitorAwayViewModel viewModel;

    private SwitchCompat alarmsSwitch;

    public static MonitorAwayFragment newInstance(){
        return new MonitorAwayFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new MonitorAwayViewModel(application());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_away, container, false);

        alarmsSwitch = view.findViewById(R.id.switch_alarms);
        if(alarmsSwitch != null) {
            // Listens to clicks, not to checked changes, so a setChecked call from
            // updateAlarmStatus never sends a value back to the view model.
            addDisposable(RxView.clicks(alarmsSwitch)
                    .subscribe(o -> viewModel.setAlarms(alarmsSwitch.isChecked())));
        }

        // distinctUntilChanged drops repeated values, so only real changes reach the switch.
        addDisposable(viewModel.isAlarmsEnabled()
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(this::updateAlarmStatus));

        TextView statusTextView = view.findViewById(R.id.text_status);

        addDisposable(viewModel.babyName()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> statusTextView.setText(getString(R.string.monitor_away, s))));

        View notificationsView = view.findViewById(R.id.view_notifications);
        if(notificationsView != null) {
            addDisposable(RxView.clicks(notificationsView).subscribe(o -> {
                application().analytics().logEvent("Monitor_Button_Notifications");
                startActivity(new Intent(getActivity(), NotificationSettingsActivity.class));
            }));

            addDisposable(viewModel.showNotifications().subscribe(showNotifications -> {
                if (showNotifications)
                    notificationsView.setVisibility(View.VISIBLE);
                else
                    notificationsView.setVisibility(View.GONE);
            }));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // The view model is shut down before the base class tears the fragment down.
        viewModel.onDestroy();
        super.onDestroy();
    }

    private void updateAlarmStatus(boolean enabled) {
        // Skips setChecked when the switch already matches, which covers the view model echoing
        // back the value the user just clicked.
        if(alarmsSwitch != null && alarmsSwitch.isChecked() != enabled)
            alarmsSwitch.setChecked(enabled);
    }
}
