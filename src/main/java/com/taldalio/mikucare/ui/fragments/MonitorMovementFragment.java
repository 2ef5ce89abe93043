/*
 * Shows the movement screen: a status line with the baby's name and the time since the status
 * began, an alarms switch mirrored from the view model, and a notifications entry that opens the
 * notification settings screen. onCreateView subscribes to every stream through addDisposable. The
 * view model is made in onCreate and released in onDestroy.
 */
package com.taldalio.mikucare.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.activities.NotificationSettingsActivity;
import com.taldalio.mikucare.viewmodels.MonitorMovementViewModel;
import com.taldalio.mikucare.viewmodels.MonitorViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class MonitorMovementFragment extends MikuFragment {
    private TextView statusTextView;

    private MonitorMovementViewModel viewModel;

    public static MonitorMovementFragment newInstance() {
        Bundle args = new Bundle();
        MonitorMovementFragment fragment = new MonitorMovementFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and shared by every view it inflates.
        viewModel = new MonitorMovementViewModel(application());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_movement, container, false);

        statusTextView = view.findViewById(R.id.text_status);

        // Delivered on the main thread because updateRespirationStatus writes to a TextView.
        addDisposable(viewModel.respirationStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateRespirationStatus));

        final SwitchCompat alarmSwitch = view.findViewById(R.id.switch_alarms);
        if (alarmSwitch != null) {
            // Only user clicks reach setAlarms. The programmatic setChecked below fires no click,
            // so syncing the switch does not echo the value back to the view model.
            addDisposable(RxView.clicks(alarmSwitch)
                    .subscribe(o -> viewModel.setAlarms(alarmSwitch.isChecked())));
            addDisposable(viewModel.isAlarmsEnabled()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe(alarmsEnabled -> {
                        // Skips setChecked when the switch already shows the stored value, for
                        // example right after the user's own click.
                        if (alarmSwitch.isChecked() != alarmsEnabled) {
                            alarmSwitch.setChecked(alarmsEnabled);
                        }
                    }));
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
     * Computes elapsed time from status.start to now once per emission, so the text only advances
     * when the view model emits again. Joda's default skips zero fields, so a start 1 hour, 5
     * minutes and 3 seconds ago prints "1hrs 5m 3s".
     */
    private void updateRespirationStatus(MonitorViewModel.RespirationStatus status) {
        DateTime now = new DateTime();
        Period period = new Period(status.start, now);

        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays().appendSuffix("days ")
                .appendHours().appendSuffix("hrs ")
                .appendMinutes().appendSuffix("m ")
                .appendSeconds().appendSuffix("s")
                .toFormatter();

        String elapsed = formatter.print(period);

        // The baby name and elapsed text go into the movement status string, which is then parsed
        // as HTML, so its markup is rendered.
        if (statusTextView != null) {
            String string = String.format(getString(R.string.monitor_movement_status), status.babyName, elapsed);
            statusTextView.setText(Html.fromHtml(string));
        }
    }
}
