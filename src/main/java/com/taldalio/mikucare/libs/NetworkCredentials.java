/*
 * Immutable pair of a network name and password, fixed at construction.
 */
package com.taldalio.mikucare.libs;

public class NetworkCredentials {

    public final String ssid;
    public final String password;

    public NetworkCredentials(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }
}
