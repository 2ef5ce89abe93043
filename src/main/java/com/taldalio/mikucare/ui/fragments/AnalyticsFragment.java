/*
 * Shows analytics for one chosen metric (breathing, temperature or humidity) as a pannable
 * combined value chart with a state bar chart under it. It also shows the current reading, an
 * image for the baby's current state and the visible time range. Button clicks and chart gestures
 * go to AnalyticsViewModel, and its streams are observed on the main thread to redraw labels,
 * selections and both charts. Both charts share one x axis in minutes counted from
 * ChartData.startDate. Panning the value chart copies its horizontal offset onto the state chart
 * and reports the centre minute back to the view model.
 */
package com.taldalio.mikucare.ui.fragments;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.dialogs.DatePickerFragment;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.ui.views.AnalyticsHeaderView;
import com.taldalio.mikucare.viewmodels.AnalyticsViewModel;
import com.taldalio.mikucare.viewmodels.data.TimeRange;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class AnalyticsFragment extends MikuFragment {
    private AnalyticsViewModel viewModel;

    private CombinedChart valueChart;
    private BarChart stateChart;
    private Button breathingButton;
    private Button temperatureButton;
    private Button humidityButton;
    private TextView chartMaxValueTextView;
    private TextView chartMaxMetricTextView;
    private TextView chartMinValueTextView;
    private TextView chartMinMetricTextView;
    private TextView chartMinTimeTextView;
    private TextView chartMaxTimeTextView;
    private TextView timeTextView;
    /**
     * Latest data passed to updateAnalytics; onChartTranslate reads its startDate, so this stays
     * null until chartData first emits.
     */
    private AnalyticsViewModel.ChartData chartData;
    private AnalyticsHeaderView analyticsHeaderView;
    private ImageView babyImageView;
    private Button time5mButton;
    private Button time15mButton;
    private Button time1hButton;
    private Button time4hButton;
    private Button time12hButton;
    private Button time24hButton;

    private TextView currentValueTextView;
    private TextView currentValueMetricTextView;

    /**
     * The attached Bundle is empty and nothing in this class reads arguments.
     */
    public static AnalyticsFragment newInstance() {
        AnalyticsFragment fragment = new AnalyticsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate rather than onCreateView, so one view model outlives view recreation;
        // onDestroy shuts it down.
        viewModel = new AnalyticsViewModel(application(), getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analytics, container, false);

        analyticsHeaderView = view.findViewById(R.id.view_analytics_header);

        // Each error message opens a new dialog with a single OK button. This stream has no
        // observeOn, so the dialog code runs on whichever thread the stream emits on.
        addDisposable(viewModel.showError().subscribe(s -> {
            MikuDialogFragment errorDialogFragment = new MikuDialogFragment();
            errorDialogFragment.setMessage(s);
            errorDialogFragment.setPositiveButton(getString(android.R.string.ok));
            errorDialogFragment.show(getChildFragmentManager(), "ErrorDialogFragment");
        }));

        // Span buttons send the window length in minutes: 5, 15, 60, 240, 720 and 1440 (one day).
        // These are the same values updateTimeSpan matches to highlight a button.
        time5mButton = view.findViewById(R.id.button_5m);
        addDisposable(RxView.clicks(time5mButton).subscribe(o -> {
            viewModel.setTimeSpan(5);
        }));

        time15mButton = view.findViewById(R.id.button_15m);
        addDisposable(RxView.clicks(time15mButton).subscribe(o -> {
            viewModel.setTimeSpan(15);
        }));

        time1hButton = view.findViewById(R.id.button_1h);
        addDisposable(RxView.clicks(time1hButton).subscribe(o -> {
            viewModel.setTimeSpan(60);
        }));

        time4hButton = view.findViewById(R.id.button_4h);
        addDisposable(RxView.clicks(time4hButton).subscribe(o -> {
            viewModel.setTimeSpan(240);
        }));

        time12hButton = view.findViewById(R.id.button_12h);
        addDisposable(RxView.clicks(time12hButton).subscribe(o -> {
            viewModel.setTimeSpan(720);
        }));

        time24hButton = view.findViewById(R.id.button_24h);
        addDisposable(RxView.clicks(time24hButton).subscribe(o -> {
            viewModel.setTimeSpan(1440);
        }));

        ImageButton calendarButton = view.findViewById(R.id.button_calendar);
        // The click only notifies the view model; the dialog opens when showCalendar emits a date,
        // which becomes the picker's starting date.
        addDisposable(RxView.clicks(calendarButton).subscribe(o -> {
            viewModel.clickCalendar();
        }));

        addDisposable(viewModel.showCalendar()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCalendarDialog));

        currentValueTextView = view.findViewById(R.id.text_current_value);
        addDisposable(viewModel.currentValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {
                    // Math.round rounds half up to a whole number, so 36.5 shows as 37 and 36.4 as
                    // 36.
                    long roundedValue = Math.round(v.doubleValue());
                    currentValueTextView.setText(String.valueOf(roundedValue));
                }));

        currentValueMetricTextView = view.findViewById(R.id.text_current_value_metric);

        babyImageView = view.findViewById(R.id.image_baby);
        addDisposable(viewModel.currentState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {
                    // away and no_movement share one image; breathing and any state not listed
                    // fall through to the breathing image.
                    switch (v){
                        case "away":
                            babyImageView.setImageResource(R.drawable.baby_no_movement);
                            break;
                        case "no_movement":
                            babyImageView.setImageResource(R.drawable.baby_no_movement);
                            break;
                        case "movement":
                            babyImageView.setImageResource(R.drawable.baby_movement);
                            break;
                        case "breathing":
                        default:
                            babyImageView.setImageResource(R.drawable.baby_breathing);
                            break;
                    }
                }));

        timeTextView = view.findViewById(R.id.text_time);
        // Both timeRange and bufferedTimeRange feed updateTimeRange, so the labels show whichever
        // stream emitted last.
        addDisposable(viewModel.timeRange()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateTimeRange));

        addDisposable(viewModel.bufferedTimeRange()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateTimeRange));

        valueChart = view.findViewById(R.id.chart_value);
        valueChart.setDescription(null);
        valueChart.setNoDataText(null);
        valueChart.setDrawGridBackground(false);
        valueChart.setDrawBorders(false);
        valueChart.setDrawMarkers(false);
        valueChart.getLegend().setEnabled(false);
        // requireNonNull throws if the fragment has no context, which cannot happen while
        // onCreateView runs for an attached fragment.
        valueChart.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.white3));
        valueChart.setMinOffset(0);

        // Lines are drawn first and bars on top of them.
        valueChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.BAR
        });

        // Dragging is the only enabled way to move this chart, and the gesture listener keeps the
        // state chart in step. A friction of 0.1 makes a fling die out quickly.
        valueChart.setDragEnabled(true);
        valueChart.setHighlightFullBarEnabled(false);
        valueChart.setOnChartGestureListener(chartGestureListener);
        valueChart.setDragDecelerationFrictionCoef(0.1f);
        valueChart.setDoubleTapToZoomEnabled(false);

        XAxis xAxis = valueChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawLimitLinesBehindData(false);
        xAxis.setEnabled(false);

        YAxis yAxisLeft = valueChart.getAxisLeft();
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setDrawLabels(false);
        yAxisLeft.setDrawLimitLinesBehindData(false);
        yAxisLeft.setDrawTopYLabelEntry(false);
        yAxisLeft.setDrawZeroLine(false);
        yAxisLeft.setEnabled(false);

        YAxis yAxisRight = valueChart.getAxisRight();
        yAxisRight.setDrawAxisLine(false);
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setDrawLabels(false);
        yAxisRight.setDrawLimitLinesBehindData(false);
        yAxisRight.setDrawTopYLabelEntry(false);
        yAxisRight.setDrawZeroLine(false);
        yAxisRight.setEnabled(false);

        stateChart = view.findViewById(R.id.chart_state);
        stateChart.setDescription(null);
        stateChart.setNoDataText(null);
        stateChart.setDrawGridBackground(false);
        stateChart.setDrawBorders(false);
        stateChart.setDrawMarkers(false);
        stateChart.getLegend().setEnabled(false);
        stateChart.getXAxis().setEnabled(false);
        stateChart.getAxisLeft().setEnabled(false);
        stateChart.getAxisRight().setEnabled(false);
        stateChart.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.gray1));
        // A fixed 0 to 20 vertical range keeps bar heights on one scale instead of rescaling to
        // each data set.
        stateChart.getAxisLeft().setAxisMinimum(0);
        stateChart.getAxisLeft().setAxisMaximum(20);
        stateChart.setDrawBarShadow(false);
        stateChart.setMinOffset(0);
        stateChart.setHighlightFullBarEnabled(false);
        // Dragging is off here; the state chart moves only when onChartTranslate copies the value
        // chart's offset onto it, or when updateAnalytics moves both charts.
        stateChart.setDragEnabled(false);
        stateChart.setDoubleTapToZoomEnabled(false);

        chartMaxValueTextView = view.findViewById(R.id.text_chart_max_value);
        chartMaxMetricTextView = view.findViewById(R.id.text_chart_max_metric);
        chartMinValueTextView = view.findViewById(R.id.text_chart_min_value);
        chartMinMetricTextView = view.findViewById(R.id.text_chart_min_metric);
        chartMinTimeTextView = view.findViewById(R.id.text_chart_min_time);
        chartMaxTimeTextView = view.findViewById(R.id.text_chart_max_time);

        breathingButton = view.findViewById(R.id.button_breathing);
        addDisposable(RxView.clicks(breathingButton).subscribe(o -> {
            // Type codes 0, 1 and 2 are the same codes that updateAnalyticsTypeAndTemperatureUnit
            // switches on.
            viewModel.setAnalyticsType(0);
        }));

        temperatureButton = view.findViewById(R.id.button_temperature);
        addDisposable(RxView.clicks(temperatureButton).subscribe(o -> {
            viewModel.setAnalyticsType(1);
        }));

        humidityButton = view.findViewById(R.id.button_humidity);
        addDisposable(RxView.clicks(humidityButton).subscribe(o -> {
            viewModel.setAnalyticsType(2);
        }));

        addDisposable(viewModel.timeSpan()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateTimeSpan));
        addDisposable(viewModel.chartData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateAnalytics));
        addDisposable(viewModel.analyticsTypeAndTemperatureUnit()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateAnalyticsTypeAndTemperatureUnit));

        return view;
    }

    @Override
    public void onDestroy() {
        // The view model and the header view are shut down before the base class tears the
        // fragment down.
        viewModel.onDestroy();
        analyticsHeaderView.onDestroy();
        super.onDestroy();
    }

    private void updateTimeSpan(int timeSpan){
        // All six buttons are cleared first so at most one stays selected. A span that matches no
        // case leaves none selected.
        time5mButton.setSelected(false);
        time15mButton.setSelected(false);
        time1hButton.setSelected(false);
        time4hButton.setSelected(false);
        time12hButton.setSelected(false);
        time24hButton.setSelected(false);

        switch(timeSpan){
            case 5:
                time5mButton.setSelected(true);
                break;
            case 15:
                time15mButton.setSelected(true);
                break;
            case 60:
                time1hButton.setSelected(true);
                break;
            case 240:
                time4hButton.setSelected(true);
                break;
            case 720:
                time12hButton.setSelected(true);
                break;
            case 1440:
                time24hButton.setSelected(true);
                break;
        }
    }

    private void updateAnalytics(AnalyticsViewModel.ChartData chartData) {
        this.chartData = chartData;

        chartMinValueTextView.setText(String.valueOf(chartData.minValue));
        chartMaxValueTextView.setText(String.valueOf(chartData.maxValue));

        // One unit of padding on each side keeps the extreme points off the chart edges; for min
        // 30 and max 50 the axis runs 29 to 51.
        valueChart.getAxisLeft().setAxisMinimum(chartData.minValue - 1);
        valueChart.getAxisLeft().setAxisMaximum(chartData.maxValue + 1);

        // x turns the range start into a minute offset: whole days since startDate times 1440,
        // plus the minute of the day. With startTime two whole days after startDate at 03:30, days
        // is 2, mins is 210 and x is 2 * 1440 + 210 = 3090.
        int days = Days.daysBetween(chartData.startDate, chartData.range.startTime).getDays();
        int mins = chartData.range.startTime.getMinuteOfDay();
        int x = (days * 1440) + mins;

        // A new CombinedData wraps the view model's combined data on every update.
        CombinedData valueData = new CombinedData();
        valueData.setData(chartData.combinedData);
        valueChart.setData(valueData);
        stateChart.setData(chartData.barData);
        // Equal minimum and maximum lock both charts to show exactly xRange x units at once, so
        // their windows have the same width.
        valueChart.setVisibleXRange(chartData.xRange, chartData.xRange);
        stateChart.setVisibleXRange(chartData.xRange, chartData.xRange);

        Timber.tag("analytics").d("move to x: %s", x);
        // Both charts move to the same x so they start aligned; after that, drags keep them
        // aligned through the gesture listener.
        valueChart.moveViewToX(x);
        stateChart.moveViewToX(x);
    }

    private void updateTimeRange(TimeRange timeRange) {
        // The h:mm a pattern gives 12-hour time with an AM/PM marker, for example 3:05 PM.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("h:mm a");
        chartMinTimeTextView.setText(timeRange.startTime.toString(formatter));
        chartMaxTimeTextView.setText(timeRange.endTime.toString(formatter));

        DateTimeFormatter formatter1 = DateTimeFormat.forPattern("h:mm a");
        timeTextView.setText(timeRange.currentTime.toString(formatter1));
    }

    private void updateAnalyticsTypeAndTemperatureUnit(AnalyticsViewModel.AnalyticsTypeAndTemperatureUnit analyticsTypeAndTemperatureUnit) {
        // Codes match setAnalyticsType: 0 is breathing, 1 is temperature and 2 is humidity. Any
        // other code leaves the buttons and unit labels as they were.
        switch (analyticsTypeAndTemperatureUnit.analyticsType) {
            case 0:
                breathingButton.setSelected(true);
                temperatureButton.setSelected(false);
                humidityButton.setSelected(false);
                currentValueMetricTextView.setText(getString(R.string.analytics_bpm));
                chartMinMetricTextView.setText(R.string.analytics_rpm);
                chartMaxMetricTextView.setText(R.string.analytics_rpm);
                break;
            case 1:
                breathingButton.setSelected(false);
                temperatureButton.setSelected(true);
                humidityButton.setSelected(false);

                // Only temperature depends on the unit flag; the same unit label goes on the
                // current, min and max values.
                if (analyticsTypeAndTemperatureUnit.isUsingCelsius) {
                    currentValueMetricTextView.setText(getString(R.string.analytics_celsius));
                    chartMinMetricTextView.setText(R.string.analytics_celsius);
                    chartMaxMetricTextView.setText(R.string.analytics_celsius);
                } else {
                    currentValueMetricTextView.setText(getString(R.string.analytics_fahrenheit));
                    chartMinMetricTextView.setText(R.string.analytics_fahrenheit);
                    chartMaxMetricTextView.setText(R.string.analytics_fahrenheit);
                }
                break;
            case 2:
                breathingButton.setSelected(false);
                temperatureButton.setSelected(false);
                humidityButton.setSelected(true);
                currentValueMetricTextView.setText(getString(R.string.analytics_percent));
                chartMinMetricTextView.setText(R.string.analytics_percent);
                chartMaxMetricTextView.setText(R.string.analytics_percent);
                break;
        }
    }

    private void showCalendarDialog(DateTime dateTime) {
        // The picker opens at the date from showCalendar, and each picked date goes to
        // viewModel.setDate. Every dialog shown adds one more subscription to the fragment's
        // disposables.
        DatePickerFragment picker = new DatePickerFragment().withDate(dateTime);
        addDisposable(picker.date()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(viewModel::setDate));
        picker.show(getChildFragmentManager(), "DatePicker");
    }

    /**
     * Attached to the value chart only; gesture end and translate are the only callbacks that do
     * work.
     */
    private final OnChartGestureListener chartGestureListener = new OnChartGestureListener() {
        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            Timber.tag("analytics").d("gesture start");
        }

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            Timber.tag("analytics").d("gesture end");
            // Tells the view model that a drag gesture has finished.
            viewModel.chartGestureEnd();
        }

        @Override
        public void onChartLongPressed(MotionEvent me) {
        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {
        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {
        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        }

        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {
            Timber.tag("analytics").d("translate: %s", dX);

            // With no horizontal movement there is nothing to sync or report.
            if (dX == 0) {
                return;
            }

            // An Android Matrix holds nine values. Only MTRANS_X is copied, so the state chart
            // keeps its own scale and vertical offset.
            float values[] = new float[9];
            float valueChartValues[] = new float[9];

            valueChart.getViewPortHandler().getMatrixTouch().getValues(valueChartValues);

            // keep the state chart scrolled in step with the value chart
            Matrix stateChartMatrix = stateChart.getViewPortHandler().getMatrixTouch();
            stateChartMatrix.getValues(values);

            values[Matrix.MTRANS_X] = valueChartValues[Matrix.MTRANS_X];
            stateChartMatrix.setValues(values);
            // refresh with invalidate set to true applies the changed matrix and redraws the state
            // chart.
            stateChart.getViewPortHandler().refresh(stateChartMatrix, stateChart, true);

            // x is the centre of the visible window: with 100 to 160 visible, x is 130.
            float minX = valueChart.getLowestVisibleX();
            float maxX = valueChart.getHighestVisibleX();
            float x = (minX + maxX) / 2;
            // startDate in epoch milliseconds divided by 60000 gives epoch minutes. Adding the
            // centre offset gives the centre's absolute minute, for example startDate's minute
            // plus 130.
            long finalX = (chartData.startDate.getMillis() / (60L * 1000L)) + (long) x;

            Timber.tag("analytics").d("finalx = %s", finalX);

            viewModel.translateChart(finalX);
        }
    };
}
