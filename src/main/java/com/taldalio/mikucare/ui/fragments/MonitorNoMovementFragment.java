/*
 * Shows the no-movement screen: an alarms switch whose label flips between enable and disable
 * wording, an info button that opens the no-movement help screen, and a notifications entry. User
 * clicks on the switch go to the view model. isAlarmsEnabled drives both the switch state and the
 * label through updateAlarmStatus. Subscriptions are registered with addDisposable in
 * onCreateView, and onDestroy releases the view model.
 */
package com.taldalio.mikucare.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.activities.NoMovementHelpActivity;
import com.taldalio.mikucare.ui.activities.NotificationSettingsActivity;
import com.taldalio.mikucare.viewmodels.MonitorNoMovementViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class MonitorNoMovementFragment extends MikuFragment {
    /**
     * Kept as fields because updateAlarmStatus, run from the view model stream, updates both.
     */
    private SwitchCompat alarmsSwitch;
    private TextView alarmStatusTextView;

    private MonitorNoMovementViewModel viewModel;

    public static MonitorNoMovementFragment newInstance() {
        Bundle args = new Bundle();
        MonitorNoMovementFragment fragment = new MonitorNoMovementFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new MonitorNoMovementViewModel(application());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_no_movement, container, false);

        alarmStatusTextView = view.findViewById(R.id.text_alarm_status);
        alarmsSwitch = view.findViewById(R.id.switch_alarms);
        ImageButton infoButton = view.findViewById(R.id.btn_info);

        if (alarmsSwitch != null) {
            // Only user clicks reach setAlarms; the setChecked in updateAlarmStatus fires no
            // click, so syncing does not echo back.
            addDisposable(RxView.clicks(alarmsSwitch)
                    .subscribe(o -> viewModel.setAlarms(alarmsSwitch.isChecked())));
        }

        // Subscribed even when there is no switch, so the label still follows the setting.
        addDisposable(viewModel.isAlarmsEnabled()
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(this::updateAlarmStatus));

        if (infoButton != null) {
            addDisposable(RxView.clicks(infoButton)
                    .subscribe(o -> startActivity(new Intent(getActivity(), NoMovementHelpActivity.class))));
        }

        View notificationsView = view.findViewById(R.id.view_notifications);
        if (notificationsView != null) {
            addDisposable(RxView.clicks(notificationsView)
                    .subscribe(o -> {
                        application().analytics().logEvent("Monitor_Button_Notifications");
                        startActivity(new Intent(getActivity(), NotificationSettingsActivity.class));
                    }));

            // True shows the notifications entry; false removes it from the layout with GONE.
            addDisposable(viewModel.showNotifications()
                    .subscribe(o -> {
                        if (o) {
                            notificationsView.setVisibility(View.VISIBLE);
                        } else {
                            notificationsView.setVisibility(View.GONE);
                        }
                    }));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * Syncs the switch only when it disagrees, then labels the action the user can take. When
     * alarms are on, the text offers to disable them; when off, it offers to enable them.
     */
    private void updateAlarmStatus(boolean enabled) {
        if (alarmsSwitch != null && alarmsSwitch.isChecked() != enabled) {
            alarmsSwitch.setChecked(enabled);
        }

        if (alarmStatusTextView != null) {
            if (enabled) {
                alarmStatusTextView.setText(getString(R.string.monitor_no_movement_disable));
            } else {
                alarmStatusTextView.setText(getString(R.string.monitor_no_movement_enable));
            }
        }
    }
}
