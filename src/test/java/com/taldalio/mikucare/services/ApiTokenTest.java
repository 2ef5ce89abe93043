/*
 * Checks that after login the API client sends the stored token, and that the server answers for
 * the stored user without a renewal.
 */
package com.taldalio.mikucare.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.taldalio.mikucare.host.AppTest;
import com.taldalio.mikucare.host.PairedUser;
import com.taldalio.mikucare.models.User;

import org.junit.Test;

/** The API client's interceptor: each call carries the token the login stored. */
public class ApiTokenTest extends AppTest {

    @Test
    public void aCallAfterLoginCarriesTheStoredToken() throws Exception {
        PairedUser.signIn(app);
        String stored = app.repository().getToken();
        assertNotNull(stored);

        User me = app.client().me().blockingGet().user;
        // The user the server returns for me() must be the one the login stored.
        assertEquals(app.repository().getCurrentUserId(), me.realmGet$userId());
        // answered for the stored token: no refusal made the authenticator log in again
        assertEquals(stored, app.repository().getToken());
    }
}
