/*
 * Inflation checks on layout resources. Every file in the module's layout folder must inflate into
 * a themed parent. Each view holder listed in ROWS must construct from its row layout. New layouts
 * are found by listing the folder; new view holders must be added to ROWS.
 */
package com.taldalio.mikucare.ui;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.test.core.app.ApplicationProvider;

import com.taldalio.mikucare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Constructor;
import java.io.File;
import java.lang.reflect.Proxy;

/** Every layout inflates, and each list row binds the views its view holder looks up. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LayoutsTest {

    /**
     * Each pair is a layout id and the simple class name of its view holder in
     * com.taldalio.mikucare.ui.viewholders.
     */
    private static final Object[][] ROWS = {
            {R.layout.viewholder_user, "UserViewHolder"},
            {R.layout.viewholder_add_device, "AddDeviceViewHolder"},
            {R.layout.viewholder_device, "DeviceViewHolder"},
            {R.layout.viewholder_device_header, "DeviceHeaderViewHolder"},
            {R.layout.viewholder_account_drawer_nav, "AccountDrawerNavViewHolder"},
            {R.layout.viewholder_empty, "EmptyViewHolder"},
            {R.layout.viewholder_activity_filter, "ActivityFilterViewHolder"},
            {R.layout.viewholder_bluetooth_device, "BluetoothDeviceViewHolder"},
            {R.layout.viewholder_activity, "ActivityViewHolder"},
            {R.layout.viewholder_activity_header, "ActivityHeaderViewHolder"},
            {R.layout.viewholder_shared_device, "SharedDeviceViewHolder"},
            {R.layout.viewholder_health_issue, "HealthIssueViewHolder"},
            {R.layout.viewholder_music, "MusicViewHolder"},
            {R.layout.viewholder_saved_network, "SavedNetworkViewHolder"},
            {R.layout.viewholder_wifi, "ScanResultViewHolder"},
            {R.layout.viewholder_shared_user, "SharedUserViewHolder"},
            {R.layout.viewholder_generic, "GenericViewHolder"},
            {R.layout.viewholder_timeline_activity, "TimelineActivityViewHolder"},
            {R.layout.viewholder_timeline_activity_upgrade, "TimelineActivityUpgradeViewHolder"},
            {R.layout.viewholder_trend, "TrendViewHolder"},
            {R.layout.viewholder_calendar_day, "CalendarDayViewHolder"},
    };

    /**
     * Wrapped in the app theme so layouts that use theme attributes resolve during inflation.
     */
    private final Context context = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);

    @Test
    public void everyLayoutInflates() throws Exception {
        // The folder path is relative to the working directory, so the test must run from the
        // module folder. Each name drops the .xml suffix, e.g. viewholder_user.xml gives
        // viewholder_user, and is looked up as an R.layout field; a missing one fails with
        // NoSuchFieldException.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.substring(0, file.length() - ".xml".length());
            FrameLayout parent = new FrameLayout(context);
            LayoutInflater.from(context).inflate(R.layout.class.getField(name).getInt(null), parent, true);
            assertTrue(name, parent.getChildCount() > 0);
        }
    }

    @Test
    public void listRowsBindTheirViews() throws Exception {
        for (Object[] row : ROWS) {
            // With attachToRoot false, the row itself comes back with layout params from the
            // parent, as an adapter inflates it.
            View v = LayoutInflater.from(context).inflate((int) row[0], new FrameLayout(context), false);
            Class<?> holder = Class.forName("com.taldalio.mikucare.ui.viewholders." + row[1]);
            // Takes the first public constructor and passes the row view as its first argument.
            // Every other parameter gets a proxy whose methods all return null, which Proxy allows
            // only for interface types.
            Constructor<?> c = holder.getConstructors()[0];
            Object[] args = new Object[c.getParameterCount()];
            args[0] = v;
            for (int i = 1; i < args.length; i++) {
                Class<?> type = c.getParameterTypes()[i];
                args[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null);
            }
            try {
                c.newInstance(args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new AssertionError(row[1] + " cannot bind its layout", e.getCause());
            }
        }
    }
}
