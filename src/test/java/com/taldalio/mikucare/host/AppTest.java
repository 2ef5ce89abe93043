package com.taldalio.mikucare.host;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.stubs.server.StandInCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Tests that run the app as the host starts it, against fresh stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    protected MikuApplication app;
    protected StandInCloud cloud;

    @BeforeClass
    public static void standIns() throws Exception {
        Host.servers();
    }

    @Before
    public void startApp() throws Exception {
        cloud = Host.servers();
        app = (MikuApplication) ApplicationProvider.<Application>getApplicationContext();
        Host.start(app);
    }

    @After
    public void endProcess() throws Exception {
        // Stops the app's own service first, then Host.endProcess destroys the host-run services
        // and resets the statics.
        app.stopService();
        Host.endProcess();
    }
}
