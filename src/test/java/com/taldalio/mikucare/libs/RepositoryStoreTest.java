/*
 * Checks that alarm settings stored locally for a device survive the dashboard replacing the
 * device list with the server's.
 */
package com.taldalio.mikucare.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.NotificationSettings;
import com.taldalio.mikucare.ui.activities.DashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import io.reactivex.observers.TestObserver;

/** The device store the dashboard, the alarm filter and the settings screens share. */
public class RepositoryStoreTest extends AppTest {

    @Test
    public void aDeviceFoundByIdKeepsItsLocalSettingsWhenTheDashboardFetchesTheListAgain() throws Exception {
        Device camera = PairedUser.withCamera(app, cloud);
        String id = camera.realmGet$deviceId();
        assertEquals(id, app.repository().getCurrentDeviceId());
        // A freshly paired camera starts with the alarm off, so the later true can only come from
        // the local write.
        assertFalse(app.repository().getAlarmEnabledForDevice(id));

        // what a monitor panel's alarm switch stores for the device
        app.repository().setDeviceNotifications(id, new NotificationSettings(true, false, true, false, true, true, false, false));
        assertTrue(app.repository().getAlarmEnabledForDevice(id));

        // the server's list carries no alarm settings: the store must keep the local ones
        TestObserver<List<Device>> lists = app.repository().devices().skip(1).test();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertTrue("the dashboard fetched no list", Host.until(() -> lists.valueCount() > 0));
        // Reads the first device of the newest list. The server knows only the one paired camera,
        // so this is the same device, and its tone and sound flags must be the locally set ones.
        Device stored = lists.values().get(lists.valueCount() - 1).get(0);
        assertEquals(id, stored.realmGet$deviceId());
        assertTrue(stored.realmGet$alarmTone());
        assertTrue(stored.realmGet$onSound());
        assertTrue(app.repository().getAlarmEnabledForDevice(id));
    }
}
