/*
 * Robolectric tests walk the account flows screen by screen, from the launcher intent through to
 * the resulting state in the repository and in Cognito. open builds each started activity from the
 * intent the previous screen fired, after checking that it targets the expected class. Between
 * steps, Host.settle lets queued work run. Robolectric does not pass results between activities,
 * so returnResult waits for a screen to finish and then feeds its result code and intent to the
 * caller with the original request. Users are seeded through AWSMobileClient.addUser or signUp,
 * and AWSMobileClient.lastCode supplies the code typed into pin and code fields.
 */
package com.taldalio.mikucare.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.mobile.client.results.Token;
import com.amazonaws.mobile.client.results.Tokens;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The account jobs AccountTest leaves: sign up, reset a password, verify the phone, edit the profile, log out. */
public class AccountJobsTest extends AppTest {

    private Intent launcher() {
        // Host.follow resolves where this launcher intent leads, so each test starts wherever
        // MainActivity routes the current session.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    }

    /** Lets the app work until the condition holds (generous limit). */
    private static void await(String what, BooleanSupplier condition) {
        // The loop polls up to 200 times with Host.settle(50) between checks and stops early once
        // the condition holds. The final assert then fails with the given message if it never did.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Host.settle(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private Activity open(Intent intent, Class<? extends Activity> expected) {
        assertNotNull(expected.getSimpleName() + " was not opened", intent);
        // getComponent is dereferenced only after the null check above, so a screen that was never
        // started fails with the class name rather than a NullPointerException.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, and the settle afterwards
        // lets its subscriptions deliver their first values.
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        Host.settle(100);
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle(100);
    }

    /** Hands the finished screen's result back to the screen that started it for one. */
    private static void returnResult(Activity finished, Activity caller, Intent request) {
        // The result code and intent are read only after the screen finishes, because before that
        // they may not be set yet.
        await(finished.getClass().getSimpleName() + " did not finish", finished::isFinishing);
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** From the landing screen, logs in; returns the login screen. */
    private Activity logIn(String email, String password) throws Exception {
        Activity landing = Host.follow(app, launcher());
        click(landing, R.id.button_login);
        Activity login = open(Host.nextStarted(app), LoginActivity.class);
        type(login, R.id.text_email, email);
        type(login, R.id.text_password, password);
        click(login, R.id.button_login);
        return login;
    }

    private Activity dashboard(String email, String password) throws Exception {
        logIn(email, password);
        return open(Host.nextStarted(app), DashboardActivity.class);
    }

    private static RecyclerView.ViewHolder drawerRow(Activity dashboard, int position) {
        RecyclerView drawer = dashboard.findViewById(R.id.recycler_drawer);
        // A negative position counts back from the end of the drawer. With 5 rows, -1 becomes 4,
        // the last row.
        if (position < 0) {
            position += drawer.getAdapter().getItemCount();
        }
        // The drawer is measured and laid out by hand into a 1000 by 4000 area, so rows get view
        // holders; findViewHolderForAdapterPosition returns null for rows that are not laid out.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 1000, 4000);
        return drawer.findViewHolderForAdapterPosition(position);
    }

    /** Cognito's id token for the signed-in user, or null when no one is signed in. */
    private static Token idToken() {
        // The one-element array lets the anonymous callback store the token. It is read right
        // after getTokens returns, so the result is null unless onResult ran during that call, and
        // onError also leaves it null.
        Token[] token = new Token[1];
        AWSMobileClient.getInstance().getTokens(new Callback<Tokens>() {
            @Override
            public void onResult(Tokens tokens) {
                token[0] = tokens.getIdToken();
            }

            @Override
            public void onError(Exception e) {
            }
        });
        return token[0];
    }

    @Test
    public void signUpFromLandingAsksTheBuySourceConfirmsTheCodeAndOpensTheDashboard() throws Exception {
        Activity landing = Host.follow(app, launcher());
        click(landing, R.id.button_sign_up);
        Activity signUp = open(Host.nextStarted(app), SignUpActivity.class);
        type(signUp, R.id.text_first_name, "Cara");
        type(signUp, R.id.text_last_name, "Diaz");
        type(signUp, R.id.text_email, "cara@example.com");
        type(signUp, R.id.text_country, "us");
        type(signUp, R.id.text_phone, "2025550143");
        type(signUp, R.id.text_password, "Secret123");
        click(signUp, R.id.button_sign_up);

        Intent buySourceRequest = Host.nextStarted(app);
        Activity buySource = open(buySourceRequest, BuySourceActivity.class);
        RecyclerView list = buySource.findViewById(R.id.recycler);
        await("no buy sources listed", () -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // Rows are laid out by hand, like the drawer, before the second row's view holder is
        // clicked.
        list.findViewHolderForAdapterPosition(1).itemView.performClick(); // "Target"
        // Pressing the home item ends the buy-source screen, and its result is then relayed to the
        // sign-up screen that asked for it.
        shadowOf(buySource).clickMenuItem(android.R.id.home);
        returnResult(buySource, signUp, buySourceRequest);

        Intent confirmRequest = Host.nextStarted(app);
        Activity confirm = open(confirmRequest, ConfirmPhoneNumberActivity.class);
        // Entering the pin is enough to finish the confirmation screen; no submit button is
        // clicked.
        type(confirm, R.id.txt_pin_entry, AWSMobileClient.lastCode());
        returnResult(confirm, signUp, confirmRequest);

        Intent dashboard = Host.nextStarted(app);
        assertNotNull("sign-up did not open the dashboard", dashboard);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertNotNull(app.repository().getToken());
        assertEquals("Cara Diaz", app.repository().currentUser().blockingFirst().name());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSentCodeAndTheNewOneSignsIn() throws Exception {
        AWSMobileClient.addUser("dan@example.com", "Secret123", "+12025550144", true, false);
        Activity landing = Host.follow(app, launcher());
        click(landing, R.id.button_login);
        Activity login = open(Host.nextStarted(app), LoginActivity.class);
        click(login, R.id.button_forgot_password);

        Activity forgot = open(Host.nextStarted(app), ForgotPasswordActivity.class);
        type(forgot, R.id.text_email, "dan@example.com");
        click(forgot, R.id.button_submit);
        Intent resetRequest = Host.nextStarted(app);
        Activity reset = open(resetRequest, ResetPasswordActivity.class);
        type(reset, R.id.text_code, AWSMobileClient.lastCode());
        type(reset, R.id.text_new_password, "Fresh456");
        type(reset, R.id.text_repeat_new_password, "Fresh456");
        click(reset, R.id.button_submit);
        returnResult(reset, forgot, resetRequest);
        // The forgot-password screen shows its success dialog only after it receives the reset
        // screen's result, so the wait follows returnResult.
        await("no reset confirmation shown", () -> ((FragmentActivity) forgot).getSupportFragmentManager()
                .findFragmentByTag("successDialogFragment") != null);

        // The login screen opened at the start is still there, so the new password is tried on it
        // directly.
        type(login, R.id.text_email, "dan@example.com");
        type(login, R.id.text_password, "Fresh456");
        click(login, R.id.button_login);
        open(Host.nextStarted(app), DashboardActivity.class);
        assertNotNull(app.repository().getToken());
    }

    @Test
    public void theDashboardAsksToVerifyAnUnverifiedPhoneAndTheSentCodeVerifiesIt() throws Exception {
        AWSMobileClient.addUser("eve@example.com", "Secret123", "+12025550146", false, false);
        logIn("eve@example.com", "Secret123");
        // the login offers to verify the phone; she leaves that, and opens the app again later
        assertEquals(VerifyPhoneNumberActivity.class.getName(), Host.nextStarted(app).getComponent().getClassName());
        // Launching again lands on the verify screen, which shows that the unverified phone is
        // still detected on a fresh start.
        Activity verify = Host.follow(app, launcher());
        assertEquals(VerifyPhoneNumberActivity.class, verify.getClass());
        // The stored +12025550146 is expected back in display form, (202) 555-0146.
        assertEquals("(202) 555-0146", ((TextView) verify.findViewById(R.id.text_phone)).getText().toString());

        click(verify, R.id.button_submit);
        Intent confirmRequest = Host.nextStarted(app);
        Activity confirm = open(confirmRequest, ConfirmPhoneNumberActivity.class);
        type(confirm, R.id.txt_pin_entry, AWSMobileClient.lastCode());
        returnResult(confirm, verify, confirmRequest);

        // The OK reply relayed from the confirmation screen makes the verify screen finish itself.
        assertTrue(verify.isFinishing());
        // The claim is read from the live id token, so it checks Cognito's state and not just the
        // screen flow.
        assertEquals("true", idToken().getClaim("phone_number_verified"));
    }

    @Test
    public void anUnverifiedPhoneAtLoginGetsItsCodeAndANewStartDoesNotAskAgain() throws Exception {
        AWSMobileClient.addUser("ivy@example.com", "Secret123", "+12025550149", false, false);
        Activity login = logIn("ivy@example.com", "Secret123");
        Intent verifyRequest = Host.nextStarted(app);
        Activity verify = open(verifyRequest, VerifyPhoneNumberActivity.class);
        click(verify, R.id.button_submit);
        Intent confirmRequest = Host.nextStarted(app);
        Activity confirm = open(confirmRequest, ConfirmPhoneNumberActivity.class);
        type(confirm, R.id.txt_pin_entry, AWSMobileClient.lastCode()); // the code sent to her phone
        returnResult(confirm, verify, confirmRequest);
        // Results are passed back up the chain, confirmation to verify and verify to login, before
        // login opens the dashboard.
        returnResult(verify, login, verifyRequest);
        open(Host.nextStarted(app), DashboardActivity.class);

        assertEquals(DashboardActivity.class, Host.follow(app, launcher()).getClass());
    }

    @Test
    public void aCodeThatCannotBeSentToThePhoneIsReported() throws Exception {
        // her Cognito account holds no phone number, so no code can be sent
        AWSMobileClient.addUser("hal@example.com", "Secret123", null, false, false);
        logIn("hal@example.com", "Secret123");
        Activity verify = open(Host.nextStarted(app), VerifyPhoneNumberActivity.class);
        // A number is typed on the screen, but the account itself holds none, so the code request
        // fails and the error stream must show the dialog.
        type(verify, R.id.text_phone, "2025550150");
        click(verify, R.id.button_submit);
        await("the failure was not shown", () -> ((FragmentActivity) verify).getSupportFragmentManager().findFragmentByTag("errorDialogFragment") != null);
    }

    @Test
    public void aNameChangedOnTheProfileIsSavedAndShownAgainInTheDrawer() throws Exception {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("given_name", "Fay");
        attributes.put("family_name", "Gold");
        attributes.put("email", "fay@example.com");
        attributes.put("phone_number", "+12025550147");
        // The callback fails the test on any sign-up or confirmation error and ignores success.
        Callback<SignUpResult> ignored = new Callback<SignUpResult>() {
            @Override
            public void onResult(SignUpResult result) {
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        };
        // Signing up and confirming through the client makes the account exist with these
        // attributes before the first login.
        AWSMobileClient.getInstance().signUp("fay@example.com", "Secret123", attributes, null, ignored);
        AWSMobileClient.getInstance().confirmSignUp("fay@example.com", AWSMobileClient.lastCode(), ignored);

        Activity dashboard = dashboard("fay@example.com", "Secret123");
        // Row 0 is the user row. The wait lasts until its name view is bound, because the user
        // arrives asynchronously.
        await("no user in the drawer", () -> drawerRow(dashboard, 0).itemView.findViewById(R.id.text_name) != null);
        drawerRow(dashboard, 0).itemView.performClick();
        Intent profileRequest = Host.nextStarted(app);
        Activity profile = open(profileRequest, ProfileActivity.class);
        assertEquals("Fay", ((TextView) profile.findViewById(R.id.text_first_name)).getText().toString());
        type(profile, R.id.text_first_name, "Faye");
        click(profile, R.id.button_save);
        returnResult(profile, dashboard, profileRequest);

        // The drawer must refresh from the repository after the profile result comes back, so the
        // wait polls until "Faye Gold" appears.
        await("the drawer does not show the new name", () -> "Faye Gold".equals(
                ((TextView) drawerRow(dashboard, 0).itemView.findViewById(R.id.text_name)).getText().toString()));
    }

    @Test
    public void logOutFromTheDrawerSignsOutEverywhereAndReturnsToLanding() throws Exception {
        AWSMobileClient.addUser("gus@example.com", "Secret123", "+12025550148", true, false);
        logIn("gus@example.com", "Secret123");
        // The controller is kept, not just the activity, because Host.endSignedOut takes it
        // together with cloud.
        ActivityController<DashboardActivity> home = Robolectric.buildActivity(DashboardActivity.class, Host.nextStarted(app)).setup();
        Activity dashboard = home.get();
        // The last drawer row is expected to be the log-out entry.
        RecyclerView.ViewHolder logOut = drawerRow(dashboard, -1);
        assertEquals("Log out", ((TextView) logOut.itemView.findViewById(R.id.text)).getText().toString());
        logOut.itemView.performClick();

        Intent landing = Host.nextStarted(app);
        assertNotNull("log out did not open the landing screen", landing);
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        // Both the app's stored token and Cognito's session must be cleared.
        assertNull(app.repository().getToken());
        assertNull("Cognito is still signed in", idToken());
        Host.endSignedOut(home, cloud);
    }
}
