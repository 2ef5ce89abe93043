/*
 * Opens the dashboard's analytics tab for a freshly paired camera and picks yesterday in its
 * calendar. It then finds bars by x position in the value chart and the state chart. It checks
 * each bar's stacked y values and each state bar's colour. bar() turns a clock time into the
 * chart's x, which is minutes from the chart's start plus half of an 8-minute chunk. entry() and
 * color() look up the entry with exactly that x.
 */
package com.taldalio.mikucare.viewmodels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.ui.activities.DashboardActivity;
import com.taldalio.mikucare.ui.fragments.AnalyticsFragment;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The dashboard's analytics tab charting a day of the stand-in camera's readings. */
public class AnalyticsChartTest extends AppTest {

    @Test
    public void analyticsTabChartsTheDaysReadings() throws Exception {
        DashboardActivity dashboard = signedInWithCamera();
        dashboard.findViewById(R.id.dashboard_analytics).performClick();
        Host.settle(300);
        View tab = dashboard.getSupportFragmentManager().findFragmentById(R.id.view_container).requireView();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.view_container) instanceof AnalyticsFragment);

        // yesterday, in the header's calendar: the camera's cloud has the night that ended then
        // (breathing at 31 a minute until 6:05) and the evening after it (32 a minute from 19:40)
        DateTime chartStart = app.repository().analyticsTime().blockingFirst().minusDays(2).withTimeAtStartOfDay();
        ((RecyclerView) tab.findViewById(R.id.recycler_calendar)).findViewHolderForAdapterPosition(0).itemView.performClick();
        CombinedChart values = tab.findViewById(R.id.chart_value);
        BarChart states = tab.findViewById(R.id.chart_state);
        // the default 4-hour span draws one 8-minute bar per chunk, from the day before the chosen one
        float night = bar(chartStart, 1, 3, 4);
        float noon = bar(chartStart, 1, 12, 0);
        float evening = bar(chartStart, 1, 20, 0);
        // until the chart is of the chosen day (an evening still to come has no reading)
        for (int i = 0; i < 200 && (entry(values, evening) == null || entry(values, evening).getYVals()[0] == 0); i++) {
            Host.settle(50);
        }

        int breathing = ContextCompat.getColor(dashboard, R.color.blue4);
        int noData = ContextCompat.getColor(dashboard, R.color.gray1);
        // Each stack tops out at 60: the reading plus the last part give 31 + 29, 32 + 28 and 0 +
        // 60.
        assertArrayEquals(new float[]{31, 0, 0, 29}, entry(values, night).getYVals(), 0);
        assertArrayEquals(new float[]{32, 0, 0, 28}, entry(values, evening).getYVals(), 0);
        assertArrayEquals(new float[]{0, 0, 0, 60}, entry(values, noon).getYVals(), 0);
        assertEquals(breathing, color(states, night));
        assertEquals(breathing, color(states, evening));
        // The noon chunk has no reading, so its state bar takes the no-data colour rather than the
        // breathing colour.
        assertEquals(noData, color(states, noon));
    }

    /** The x of the bar for the chunk starting at that time, days after the chart's start. */
    private static float bar(DateTime chartStart, int days, int hour, int minute) {
        DateTime time = chartStart.plusDays(days).withTime(hour, minute, 0, 0);
        // Adding 4 puts x in the middle of the 8-minute chunk that starts at the given time.
        return Minutes.minutesBetween(chartStart, time).getMinutes() + 4f;
    }

    private static BarEntry entry(CombinedChart chart, float x) {
        // Returning null before any data is set lets the polling loop treat an empty chart as not
        // ready instead of throwing.
        if (chart.getBarData() == null || chart.getBarData().getDataSetCount() == 0) {
            return null;
        }
        IBarDataSet set = chart.getBarData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            // The float comparison is exact, so x must be computed the same way the chart computes
            // it.
            if (set.getEntryForIndex(i).getX() == x) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    private static int color(BarChart chart, float x) {
        IBarDataSet set = chart.getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == x) {
                // getColor takes the entry index, so the colour returned is the one assigned to
                // that bar's position in the data set.
                return set.getColor(i);
            }
        }
        // Unlike entry(), a missing bar fails the test outright, since the state chart is only
        // read after the value chart is ready.
        throw new AssertionError("no state bar at " + x);
    }

    /** Signs in as the user does, pairs the stand-in camera, and opens the dashboard. */
    private DashboardActivity signedInWithCamera() throws Exception {
        Intent home = PairedUser.signIn(app);

        // Pairing happens before the dashboard is built, so the dashboard finds the device on its
        // first load. The returned dashboard is ready once the repository has a current device.
        app.client().pairDevice(new DeviceRequest(cloud.pairingToken(), null)).blockingGet();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, home).setup().get();
        assertTrue(Host.until(() -> app.repository().getCurrentDeviceId() != null));
        return dashboard;
    }

}
