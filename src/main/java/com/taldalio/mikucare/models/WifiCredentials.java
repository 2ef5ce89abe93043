/*
 * Plain holder for the data the device needs to join a network, and for the pairing code it is
 * sent with during setup.
 */
package com.taldalio.mikucare.models;

import java.util.UUID;

/**
 * What the device needs to join a Wi-Fi network: the SSID, the pre-shared key computed from the
 * password, and a pair code that the app later sends to the cloud so the device is paired to this
 * user. The empty form, used when Wi-Fi setup is skipped, has every field null or false.
 */
public class WifiCredentials {
    public String ssid;
    public String psk;
    public boolean isPrimaryUser;
    public String paircode;

    /**
     * Leaves paircode null, unlike the other constructor.
     */
    public WifiCredentials() {
    }

    /**
     * Each set of credentials gets a new random pair code.
     */
    public WifiCredentials(String ssid, String psk, boolean isPrimaryUser) {
        this.ssid = ssid;
        this.psk = psk;
        this.isPrimaryUser = isPrimaryUser;
        // randomUUID gives a random version 4 UUID, written as 36 characters with hyphens.
        this.paircode = UUID.randomUUID().toString();
    }
}
