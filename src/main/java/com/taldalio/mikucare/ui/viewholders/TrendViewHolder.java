/*
 * Fills one trend card, nightly or daytime, from a TrendData: a date header, sleep totals and
 * details from its AnalyticsSummaryData, a rounded sleep-quality score, and two bar charts. The
 * constructor strips both charts down to bare, non-interactive bars with fixed vertical ranges, so
 * bindData only has to swap in data. When the card is marked not visible, the figures are reset to
 * dashes and a no-data message replaces the data view. The charts still receive whatever bar data
 * the TrendData carries. parseDuration and parseTime turn the summary's string values into short
 * display text.
 */
package com.taldalio.mikucare.ui.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.AnalyticsSummaryData;
import com.taldalio.mikucare.ui.adapters.data.TrendData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TrendViewHolder extends MikuViewHolder {

    private final TextView dateTextView;

    private final BarChart statesBarChart;

    private final BarChart eventsBarChart;

    private final TextView sleepLabelTextView;

    private final TextView sleepValueTextView;

    private final TextView sleepFirstDetailLabelTextView;

    private final TextView sleepFirstDetailValueTextView;

    private final TextView sleepSecondDetailLabelTextView;

    private final TextView sleepSecondDetailValueTextView;

    private final TextView sleepQualityValueTextView;

    private final View dataView;

    private final TextView noDataTextView;

    private TrendData trendData;

    public TrendViewHolder(View itemView) {
        super(itemView);
        dateTextView = itemView.findViewById(R.id.text_date);
        eventsBarChart = itemView.findViewById(R.id.chart_events);
        statesBarChart = itemView.findViewById(R.id.chart_states);
        sleepLabelTextView = itemView.findViewById(R.id.text_sleep_label);
        sleepValueTextView = itemView.findViewById(R.id.text_sleep_value);
        sleepFirstDetailLabelTextView = itemView.findViewById(R.id.text_sleep_first_detail_label);
        sleepFirstDetailValueTextView = itemView.findViewById(R.id.text_sleep_first_detail_value);
        sleepSecondDetailLabelTextView =
                itemView.findViewById(R.id.text_sleep_second_detail_label);
        sleepSecondDetailValueTextView =
                itemView.findViewById(R.id.text_sleep_second_detail_value);
        sleepQualityValueTextView = itemView.findViewById(R.id.text_sleep_quality_value);
        dataView = itemView.findViewById(R.id.view_data);
        noDataTextView = itemView.findViewById(R.id.text_no_data);

        // Every decoration and axis is turned off, so only the bars are drawn.
        eventsBarChart.setDescription(null);
        eventsBarChart.setNoDataText(null);
        eventsBarChart.setDrawGridBackground(false);
        eventsBarChart.setDrawBorders(false);
        eventsBarChart.setDrawMarkers(false);
        eventsBarChart.getLegend().setEnabled(false);

        eventsBarChart.getXAxis().setEnabled(false);
        eventsBarChart.getAxisLeft().setEnabled(false);
        eventsBarChart.getAxisRight().setEnabled(false);
        eventsBarChart.setBackgroundColor(
                ContextCompat.getColor(
                        Objects.requireNonNull(itemView.getContext()), R.color.white2));
        // The hidden left axis still fixes the vertical range at 0 to 4. Bar heights are therefore
        // scaled against that range rather than against the data's own maximum.
        eventsBarChart.getAxisLeft().setAxisMinimum(0);
        eventsBarChart.getAxisLeft().setAxisMaximum(4);

        eventsBarChart.setDrawBarShadow(false);
        // A zero minimum offset lets the bars fill the view. With drag and double-tap zoom off,
        // the chart cannot be moved or zoomed.
        eventsBarChart.setMinOffset(0);
        eventsBarChart.setHighlightFullBarEnabled(false);
        eventsBarChart.setDragEnabled(false);
        eventsBarChart.setDoubleTapToZoomEnabled(false);

        statesBarChart.setDescription(null);
        statesBarChart.setNoDataText(null);
        statesBarChart.setDrawGridBackground(false);
        statesBarChart.setDrawBorders(false);
        statesBarChart.setDrawMarkers(false);
        statesBarChart.getLegend().setEnabled(false);

        statesBarChart.getXAxis().setEnabled(false);
        statesBarChart.getAxisLeft().setEnabled(false);
        statesBarChart.getAxisRight().setEnabled(false);
        statesBarChart.setBackgroundColor(
                ContextCompat.getColor(
                        Objects.requireNonNull(itemView.getContext()), R.color.gray1));
        // Set up the same way as the events chart, except for a gray1 background and a vertical
        // range of 0 to 5.
        statesBarChart.getAxisLeft().setAxisMinimum(0);
        statesBarChart.getAxisLeft().setAxisMaximum(5);

        statesBarChart.setDrawBarShadow(false);
        statesBarChart.setMinOffset(0);
        statesBarChart.setHighlightFullBarEnabled(false);
        statesBarChart.setDragEnabled(false);
        statesBarChart.setDoubleTapToZoomEnabled(false);
    }

    @Override
    public void bindData(Object object) {
        trendData = (TrendData) object;
        AnalyticsSummaryData summaryData = trendData.summaryData;
        // Nightly cards show the day before the date and the date itself joined by " - ", each as
        // a weekday abbreviation, month abbreviation and day number. Daytime cards show only the
        // date.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("EEE, MMM d");
        String dateRowText =
                trendData.date.minusDays(1).toString(dtf) + " - " + trendData.date.toString(dtf);

        // The labels are set on every bind, even when data is hidden, because a recycled holder
        // may switch between a nightly and a daytime card.
        if (trendData.isNightly) {
            sleepLabelTextView.setText(R.string.analytics_night_sleep);
            sleepFirstDetailLabelTextView.setText(R.string.analytics_bedtime);
            sleepSecondDetailLabelTextView.setText(R.string.analytics_wakeup);
            dateTextView.setText(dateRowText);
        } else {
            sleepLabelTextView.setText(R.string.analytics_day_sleep);
            sleepFirstDetailLabelTextView.setText(R.string.analytics_naps);
            sleepSecondDetailLabelTextView.setText(R.string.analytics_average_nap);
            dateTextView.setText(trendData.date.toString(dtf));
        }

        if (trendData.isVisible) {

            noDataTextView.setVisibility(View.GONE);
            dataView.setVisibility(View.VISIBLE);

            if (trendData.isNightly) {
                String nightSleepDuration = parseDuration(summaryData.nightSleepDuration);
                sleepValueTextView.setText(nightSleepDuration);

                String nightBedtime = parseTime(summaryData.nightBedtime);
                sleepFirstDetailValueTextView.setText(nightBedtime);

                String nightWaketime = parseTime(summaryData.nightWaketime);
                sleepSecondDetailValueTextView.setText(nightWaketime);

                // The score is rounded half up to a whole number: 82.5 shows "83" and 82.4 shows
                // "82". A null score shows a dash.
                if (summaryData.nightSleepQuality != null) {
                    String nightSleepQuality =
                            String.valueOf(Math.round(summaryData.nightSleepQuality.doubleValue()));
                    sleepQualityValueTextView.setText(nightSleepQuality);
                } else {
                    sleepQualityValueTextView.setText("-");
                }
            } else {
                String daySleepDuration = parseDuration(summaryData.daySleepDuration);
                sleepValueTextView.setText(daySleepDuration);

                // The nap count is shown unchanged, or as a dash when absent.
                if (summaryData.dayNumNaps != null) {
                    String dayNumNaps = String.valueOf(summaryData.dayNumNaps);
                    sleepFirstDetailValueTextView.setText(dayNumNaps);
                } else {
                    sleepFirstDetailValueTextView.setText("-");
                }

                String dayAvgDuration = parseDuration(summaryData.dayAvgDuration);
                sleepSecondDetailValueTextView.setText(dayAvgDuration);

                if (summaryData.daySleepQuality != null) {
                    String daySleepQuality =
                            String.valueOf(Math.round(summaryData.daySleepQuality.doubleValue()));
                    sleepQualityValueTextView.setText(daySleepQuality);
                } else {
                    sleepQualityValueTextView.setText("-");
                }
            }
        } else {
            // Without data, each figure becomes a dash, and the message text depends on whether
            // the card is nightly or daytime.
            noDataTextView.setVisibility(View.VISIBLE);
            dataView.setVisibility(View.GONE);
            sleepValueTextView.setText("-");
            sleepFirstDetailValueTextView.setText("-");
            sleepSecondDetailValueTextView.setText("-");
            sleepQualityValueTextView.setText("-");

            if (trendData.isNightly) {
                noDataTextView.setText(R.string.analytics_summary_10);
            } else {
                noDataTextView.setText(R.string.analytics_summary_5);
            }
        }
        // Runs in both branches. invalidate asks each chart to redraw with the data just set.
        eventsBarChart.setData(trendData.eventsBarData);
        eventsBarChart.invalidate();
        statesBarChart.setData(trendData.statesBarData);
        statesBarChart.invalidate();
    }

    /**
     * Expects colon-separated hours and minutes; any further parts, such as seconds, are ignored.
     * Each unit is included only when positive, and if both are zero the result is "0m". For
     * example, "1:05" gives "1h 5m", "0:45" gives "45m", and "2:00:30" gives "2h". Null gives a
     * dash. Fewer than two parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
     * throws NumberFormatException.
     */
    private String parseDuration(String durationString) {
        if (durationString == null) {
            return "-";
        }
        String[] parts = TextUtils.split(durationString, ":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        List<String> list = new ArrayList<>();
        if (hours > 0) {
            list.add(hours + "h");
        }
        if (minutes > 0) {
            list.add(minutes + "m");
        }
        if (hours == 0 && minutes == 0) {
            list.add("0m");
        }
        return TextUtils.join(" ", list);
    }

    /**
     * Reads a 24-hour "HH:mm:ss" time and prints it as an unpadded 12-hour time with the am/pm
     * marker attached. For example, "21:30:00" becomes "9:30PM" in an English locale. Null gives a
     * dash, and text that does not match the pattern makes Joda throw IllegalArgumentException.
     */
    private String parseTime(String timeString) {
        if (timeString == null) {
            return "-";
        }
        DateTimeFormatter parser = DateTimeFormat.forPattern("HH:mm:ss");
        DateTime parsedDateTime = parser.parseDateTime(timeString);
        return parsedDateTime.toString(DateTimeFormat.forPattern("h:mma"));
    }
}
