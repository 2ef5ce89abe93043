/*
 * Exercises the app's API client against StandInCloud. It covers the dashboard's device fetch, a
 * refused subscription receipt, token renewal after a 401, the 401 that comes back once the
 * Cognito session has ended, and the lenient Gson adapter. Errors are read through TestObserver
 * with a 15 s bound, so a call that never ends fails the test instead of hanging it.
 */
package com.taldalio.mikucare.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.UserState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.Host;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.services.adapters.InvalidTypeParserFactory;
import com.taldalio.mikucare.services.requests.DeviceRequest;
import com.taldalio.mikucare.services.requests.RegisterDeviceRequest;
import com.taldalio.mikucare.services.responses.ErrorResponse;
import com.taldalio.mikucare.ui.activities.DashboardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

/** The vendor API as the app's client reaches it, with its token interceptor and authenticator. */
public class ApiClientTest extends AppTest {

    @Test
    public void theDashboardStoresTheSignedInUsersDevices() {
        Intent dashboard = PairedUser.signIn(app);
        String camera = app.client().pairDevice(new DeviceRequest(cloud.pairingToken(), null)).blockingGet().deviceId;

        Robolectric.buildActivity(DashboardActivity.class, dashboard).setup();
        // blockingFirst returns the store's current list at once. The loop polls for up to about
        // 15 s until the dashboard's fetch has filled it.
        for (int i = 0; i < 150 && app.repository().devices().blockingFirst().isEmpty(); i++) {
            Host.settle(100);
        }
        List<Device> devices = app.repository().devices().blockingFirst();
        assertEquals(1, devices.size());
        assertEquals(camera, devices.get(0).realmGet$deviceId());
        assertEquals(camera, app.repository().getCurrentDeviceId());
    }

    @Test
    public void aMadeUpReceiptIsRefusedAndTheDeviceStaysUnpaid() {
        PairedUser.signIn(app);
        String camera = app.client().pairDevice(new DeviceRequest(cloud.pairingToken(), null)).blockingGet().deviceId;
        Throwable error = app.client().registerDeviceSubscription(camera, new RegisterDeviceRequest("miku_care_30_monthly", "made-up-receipt-4471"))
                .test().awaitDone(15, TimeUnit.SECONDS).errors().get(0);
        assertEquals(400, ((HttpException) error).code());
        // The refused receipt must leave the camera's vitals display locked.
        assertEquals("vitalsLocked", app.client().getDeviceCapabilities(camera).blockingGet().vitalsDisplay);
    }

    @Test
    public void aRefusedTokenIsRenewedAndAnUnknownDeviceIsNotFound() throws Exception {
        PairedUser.signIn(app);
        String refused = app.repository().getToken();
        // From here the cloud refuses the token the login stored, so the next call first gets a
        // 401.
        cloud.expireTokens();

        // the 401 makes the authenticator log in again with the Cognito token; the request is retried
        assertTrue(app.client().devices().timeout(15, TimeUnit.SECONDS).blockingGet().devices.isEmpty());
        String fresh = app.repository().getToken();
        assertNotEquals(refused, fresh);

        Throwable error = app.client().device("miku-00000000").test().awaitDone(15, TimeUnit.SECONDS).errors().get(0);
        HttpException notFound = (HttpException) error;
        // A 404 body is still readable and parses as ErrorResponse with the server's message.
        assertEquals(404, notFound.code());
        assertEquals("No such device.", new Gson().fromJson(notFound.response().errorBody().string(), ErrorResponse.class).message);
        assertEquals("a 404 is no sign-in problem", fresh, app.repository().getToken());
    }

    @Test
    public void aRefusedTokenAfterTheSessionEndedComesBackInsteadOfWaiting() {
        PairedUser.signIn(app);
        AWSMobileClient.getInstance().signOut();
        // Waits until the app has seen the signed-out state, so the 401 below meets an ended
        // session.
        assertTrue(Host.until(() -> app.cognitoUserState() == UserState.SIGNED_OUT));
        cloud.expireTokens();

        // With no session to renew from, the 401 must reach the caller within the 15 s bound.
        Throwable error = app.client().devices().test().awaitDone(15, TimeUnit.SECONDS).errors().get(0);
        assertEquals(401, ((HttpException) error).code());
    }

    @Test
    public void aFieldOfTheWrongTypeIsReadAsNullAndTheFieldsAfterItStillParse() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new InvalidTypeParserFactory()).create();
        // message holds an object where ErrorResponse expects a string. The factory's adapter
        // yields null for it and keeps reading, so error still parses.
        ErrorResponse parsed = gson.fromJson("{\"message\": {\"en\": \"Bad\", \"de\": \"Schlecht\"}, \"error\": \"bad_request\"}", ErrorResponse.class);
        assertNull(parsed.message);
        assertEquals("bad_request", parsed.error);
    }
}
