/*
 * Drives sign-in from the launcher intent through the landing and login screens, and checks where
 * the app routes a signed-out start and a signed-in start. Each test registers an account with
 * AWSMobileClient and types credentials with typeCredentials. It then checks the next started
 * intent and the repository's token. A correct password opens the dashboard and makes a later
 * launch go straight there. A password that breaks the rules leaves an error dialog, starts
 * nothing and stores no token.
 */
package com.taldalio.mikucare.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start's routing and the account screens, from where the user starts them. */
public class AccountTest extends AppTest {

    /**
     * Built fresh on each call because one test follows it twice, once signed out and once signed
     * in, and Host.follow receives its own intent each time.
     */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    }

    /**
     * The landing screen must be where a signed-out start ends. The login screen is built from the
     * exact intent that the Login button started, so any extras it carries reach the screen. The
     * method returns right after the click and leaves the outcome to the caller.
     */
    private LoginActivity typeCredentials(String email, String password) throws Exception {
        Activity landing = Host.follow(app, launcher());
        assertEquals(LandingActivity.class, landing.getClass());
        landing.findViewById(R.id.button_login).performClick();
        Intent login = Host.nextStarted(app);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.text_email)).setText(email);
        ((EditText) activity.findViewById(R.id.text_password)).setText(password);
        // Lets the text changes settle before the click, so Login acts on the typed values.
        Host.settle(100);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    @Test
    public void signedOutStartGoesToLandingAndLogInReachesTheDashboard() throws Exception {
        AWSMobileClient.addUser("ann@example.com", "Secret123", "+15555550123", true, false);
        typeCredentials("ann@example.com", "Secret123");

        // A null here means the click started no activity at all, which the message below reports
        // apart from a wrong screen.
        Intent dashboard = Host.nextStarted(app);
        assertNotNull("login did not open the dashboard", dashboard);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // A stored token is what makes the later launch route past the landing screen.
        assertNotNull(app.repository().getToken());

        // signed in now: the launcher goes straight to the dashboard
        assertEquals(DashboardActivity.class, Host.follow(app, launcher()).getClass());
    }

    @Test
    public void aPasswordThatBreaksTheRulesIsExplainedAndNotSent() throws Exception {
        AWSMobileClient.addUser("bob@example.com", "Secret123", "+15555550124", true, false);
        // The account exists with a different password, so the only way to get no token is for the
        // app to stop the typed password itself.
        FragmentActivity login = typeCredentials("bob@example.com", "abc");
        // A longer wait than typeCredentials gives, so the error dialog fragment has time to be
        // added.
        Host.settle(300);
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("errorDialogFragment"));
        // No started activity and no token together show that the login went nowhere.
        assertNull(Host.nextStarted(app));
        assertNull(app.repository().getToken());
    }
}
