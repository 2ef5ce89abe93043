/*
 * Adds network pairing data to the inherited status: certificate, pair key, nonce, fingerprint,
 * thing name, local IP, friend flag, name and error.
 */
package com.taldalio.mikucare.services.responses;

public class WifiNetworkResponse extends StatusResponse {
    public String rendCert;
    public String pairKey;
    public String nonce;
    public String fingerprint;
    public String thingName;
    public String ipLocal;
    public boolean addFriend;
    public String name;
    public String error;
}
