/*
 * Shows a live breathing view with a scrolling chart of respiration movement, the
 * breaths-per-minute figure, a status line with elapsed time, an alarms switch and a notifications
 * entry. onCreateView subscribes to the view model's streams and registers each one through
 * addDisposable. The chart and its LineData are built in onResume and dropped in onPause. While
 * paused, addNewData discards samples, and each resume starts from an empty graph.
 */
package com.taldalio.mikucare.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.activities.NotificationSettingsActivity;
import com.taldalio.mikucare.viewmodels.MonitorBreathingViewModel;
import com.taldalio.mikucare.viewmodels.MonitorViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import timber.log.Timber;

public class MonitorBreathingFragment extends MikuFragment {
    /**
     * Fixed vertical range of the chart. addNewData shifts every sample up by 10, so a sample of 0
     * sits in the middle of this 0 to 20 range.
     */
    private static final int MIN_GRAPH_Y = 0;

    private static final int MAX_GRAPH_Y = 20;

    /**
     * Width of the visible window, counted in entries. addNewData pins both the minimum and the
     * maximum visible x range to this value, and onResume starts the x axis at its negative.
     */
    private static final int DATA_POINT_COUNT = 128;

    private LineChart chart;
    /**
     * Holds the single data set fed by addNewData. It is null outside the resumed state, and
     * addNewData uses that to drop samples.
     */
    private LineData data;
    private TextView statusTextView;
    private TextView breathingValueTextView;

    private MonitorBreathingViewModel viewModel;

    public static MonitorBreathingFragment newInstance() {
        Bundle args = new Bundle();
        MonitorBreathingFragment fragment = new MonitorBreathingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so every view this fragment inflates shares it;
        // onDestroy releases it.
        viewModel = new MonitorBreathingViewModel(application());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_breathing, container, false);

        Timber.d("onCreateView Breathing");

        breathingValueTextView = view.findViewById(R.id.text_breathing_value);
        statusTextView = view.findViewById(R.id.text_status);

        final SwitchCompat alarmSwitch = view.findViewById(R.id.switch_alarms);
        if (alarmSwitch != null) {
            // Only clicks reach setAlarms. The setChecked call below fires no click, so syncing
            // the switch does not send the value back.
            addDisposable(RxView.clicks(alarmSwitch)
                    .subscribe(o -> viewModel.setAlarms(alarmSwitch.isChecked())));
            addDisposable(viewModel.isAlarmsEnabled()
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe(alarmsEnabled -> {
                        // Leaves the switch alone when it already shows the stored setting, for
                        // example just after the user's own click.
                        if (alarmSwitch.isChecked() != alarmsEnabled) {
                            Timber.d("setting alarms switch to %s", alarmsEnabled);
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

        // Each emission is a batch of samples for the chart.
        addDisposable(viewModel.respirationMovement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::addNewData));

        addDisposable(viewModel.respirationRate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateRespirationRate));
        addDisposable(viewModel.respirationStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateRespirationStatus));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.d("onResume Breathing");

        final View view = getView();
        final Context context = getContext();

        // With no view or context, chart and data stay null and addNewData keeps dropping samples.
        if (view == null || context == null) {
            return;
        }

        //chart
        chart = view.findViewById(R.id.chart);
        // The chart is display-only: touch, zoom, legend, borders and markers are off, and the
        // zero offsets let the line fill the view edge to edge.
        chart.setDescription(null);
        chart.setNoDataText(null);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);
        chart.setDrawBorders(false);
        chart.setDrawMarkers(false);
        chart.getLegend().setEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setPadding(0, 0, 0, 0);
        chart.setViewPortOffsets(0, 0, 0, 0);

        // A fresh, empty LineData on every resume. addNewData creates the data set itself when the
        // first batch arrives.
        data = new LineData();
        chart.setData(data); // Set an empty data object (no data points)
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setEnabled(false);
        // Extends the axis 128 units below the first entry's x of 0, so a full window exists
        // before any data arrives.
        xAxis.setAxisMinimum(-DATA_POINT_COUNT);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setAxisMaximum(MAX_GRAPH_Y);
        yAxis.setAxisMinimum(MIN_GRAPH_Y);
        yAxis.setDrawGridLines(false);
        yAxis.setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        Timber.d("onPause Breathing");

        // Until onResume rebuilds these, addNewData does nothing, and points already drawn are
        // lost.
        chart = null;
        data = null;
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy Breathing");
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * Appends a batch to data set 0, creating the set on first use. Each entry's x is the set's
     * entry count before the entry is added, so x runs 0, 1, 2 without gaps across batches; its y
     * is the sample plus 10. Example: with 5 entries, the batch [1.5, -2] adds (5, 11.5) and (6,
     * 8).
     */
    private void addNewData(List<Float> datapoints) {
        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            for (float d : datapoints) {
                data.addEntry(new Entry(set.getEntryCount(), d + 10), 0);
            }

            // Both notifications come before the viewport calls so those calls see the new x
            // range.
            data.notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.setVisibleXRangeMinimum(DATA_POINT_COUNT);
            chart.setVisibleXRangeMaximum(DATA_POINT_COUNT);
            // Moves the view to the larger of the entry count and 128. With 50 entries the target
            // stays 128; with 300 it is 300, so past one window the view follows the newest
            // entries.
            chart.moveViewToX(Math.max(data.getEntryCount(), DATA_POINT_COUNT));
        }
    }

    /**
     * The holo blue is replaced by the app colors whenever a context is available.
     */
    private LineDataSet createSet() {
        LineDataSet set = new LineDataSet(null, "Breathing");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ColorTemplate.getHoloBlue());
        set.setLineWidth(2f);
        set.setDrawValues(false);
        set.setDrawFilled(true);
        set.setDrawCircles(false);

        Context context = getContext();
        if (context != null) {
            set.setColor(ContextCompat.getColor(context, R.color.blue2));
            set.setFillColor(ContextCompat.getColor(context, R.color.blue2_30));
        }

        return set;
    }

    private void updateRespirationRate(int breathingPerMinute) {
        breathingValueTextView.setText(String.valueOf(breathingPerMinute));
    }

    /**
     * Elapsed time runs from status.start to now and is computed once per emission, so the text
     * only advances when the view model emits again. Joda's default skips zero fields, so a start
     * 1 hour, 5 minutes and 3 seconds ago prints "1hrs 5m 3s".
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

        // The filled-in resource string is parsed as HTML, so markup in it is rendered.
        if (statusTextView != null) {
            String string = String.format(getString(R.string.monitor_breathing_status), status.babyName, elapsed);
            statusTextView.setText(Html.fromHtml(string));
        }
    }
}
