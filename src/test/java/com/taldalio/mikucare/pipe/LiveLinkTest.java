/*
 * Runs the whole live path. The user signs in, and StandInCamera joins home Wi-Fi and hands out a
 * pairing token from its access point. It is paired in the cloud and started under its id. The
 * dashboard, opened with the login's intent, must then show live values. The camera is closed
 * after each test so the next one starts without it.
 */
package com.taldalio.mikucare.pipe;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.services.MikuDeviceClient;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.stubs.camera.StandInCamera;
import com.taldalio.mikucare.ui.activities.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;


/** The live link to the camera, reached through the signal server, as the screens use it. */
public class LiveLinkTest extends AppTest {

    private static final String CAMERA = "miku-c0a80117";

    private StandInCamera camera;
    private Activity dashboard;

    /** A signed-in user whose camera joined the home Wi-Fi and was paired, with the dashboard open. */
    @Before
    public void pairedCameraOnTheDashboard() throws Exception {
        Intent next = PairedUser.signIn(app);

        PairedUser.cameraOnHomeWifi();
        String token = new MikuDeviceClient("https://10.0.0.169:3857/", 10, null).pair().blockingGet().token;
        app.client().pairDevice(new DeviceRequest(token, null)).blockingGet();
        camera = StandInCamera.start(CAMERA, null);

        dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
    }

    @After
    public void cameraOff() {
        if (camera != null) {
            camera.close();
        }
    }

    /** What the view shows once it shows a value (not empty, not a dash), polling for up to 15 s. */
    private static String shown(Activity activity, int id) {
        String text = null;
        // Keeps polling, up to 150 × 100 ms, while the view is missing, empty or all dashes. On
        // time-out the last text read is returned as it is, possibly null.
        for (int i = 0; i < 150 && (text == null || text.isEmpty() || text.matches("-+")); i++) {
            Host.settle(100);
            TextView view = activity.findViewById(id);
            text = view == null ? null : view.getText().toString();
        }
        return text;
    }

    /**
     * 21.5 °C is 21.5 × 9/5 + 32 = 70.7 °F and 23.5 °C is 74.3 °F, so the accepted 71 to 74 fits
     * those values rounded to whole degrees. The breathing rate must read 31 to 33.
     */
    @Test
    public void theMonitorShowsTheCamerasBreathingAndTemperature() {
        // the camera reads 21.5 to 23.5 degrees Celsius, which the app shows in Fahrenheit at first
        assertTrue(shown(dashboard, R.id.text_temperature).matches("7[1-4]\u00B0"));
        assertTrue(shown(dashboard, R.id.text_breathing_value).matches("3[1-3]"));
    }
}
