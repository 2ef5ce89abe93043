/*
 * Request body marking one notification read, pairing a token string with the notification's
 * integer id.
 */
package com.taldalio.mikucare.services.requests;

public class MikucareReadNotificationRequest {

    public String mikujwtToken;
    public int    id;

    public MikucareReadNotificationRequest(String mikujwtToken, int id) {
        this.mikujwtToken = mikujwtToken;
        this.id = id;
    }
}
