/*
 * Unit checks of Crypto: the PBKDF2 key as lowercase hex, and the camera's escaped network names
 * turned back into text.
 */
package com.taldalio.mikucare.libs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Wi-Fi pairing hands the camera the network's WPA key, worked out from the passphrase. */
public class WifiKeyTest {

    /**
     * The 32 requested bytes come back as 64 lowercase hex characters.
     */
    @Test
    public void wpaKeyAndSsidNamesAsTheCameraReportsThem() throws Exception {
        // IEEE 802.11i annex test vector
        assertEquals("f42c6fc52df0ebef9ebb4b90b38a5f902e83fe1b135a70e23aed762e9710a12e",
                Crypto.pbkdf2("password", "IEEE", 4096, 32));
        // cleanUtf8 turns the escaped byte notation into the character it encodes and leaves plain
        // ASCII unchanged.
        assertEquals("Café", Crypto.cleanUtf8("Caf\\xc3\\xa9"));
        assertEquals("Home", Crypto.cleanUtf8("Home"));
    }
}
