/*
 * Converts SSIDs as the platform reports them back into raw bytes, and derives the WPA2 key from a
 * passphrase. Both public methods rely on ssidBytes, which turns "\xNN" escapes into single bytes
 * and encodes every other run of text as UTF-8. cleanUtf8 decodes those bytes as text for display,
 * and pbkdf2 uses them as the salt.
 */
package com.taldalio.mikucare.libs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Wi-Fi helpers: SSIDs as the device reports them, and the WPA pre-shared key.
 */
public final class Crypto {

    private Crypto() {
    }

    /**
     * The device reports SSID bytes that are not printable as "\xNN" escapes, so a name such as
     * "Caf\xc3\xa9" is shown as "Café". The escaped bytes are read back and decoded as UTF-8;
     * text without escapes comes back unchanged and null stays null.
     */
    public static String cleanUtf8(String ssid) {
        if (ssid == null || !ssid.contains("\\x")) {
            return ssid;
        }
        // Bytes that are not valid UTF-8 become the replacement character instead of causing a
        // failure.
        return new String(ssidBytes(ssid), StandardCharsets.UTF_8);
    }

    /**
     * The WPA2 pre-shared key for a passphrase: PBKDF2 with HMAC-SHA1, the SSID bytes as salt,
     * the given iterations and a key of keyLength bytes, written as lowercase hex (64 characters
     * for 32 bytes).
     */
    public static String pbkdf2(String password, String ssid, int iterations, int keyLength) throws GeneralSecurityException {
        // keyLength is in bytes but PBEKeySpec takes bits, hence the factor 8. WPA2 itself uses
        // 4096 iterations and 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), ssidBytes(ssid), iterations, keyLength * 8);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        // The char copy held by the spec is wiped once the key is made; the password string itself
        // is untouched.
        spec.clearPassword();
        StringBuilder hex = new StringBuilder(key.length * 2);
        for (byte b : key) {
            // Masking with 0xff maps negative bytes to 0 to 255, so each byte gives exactly two
            // digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * The raw bytes of an SSID: "\xNN" escapes become the byte they name, everything else is
     * taken as UTF-8 text.
     */
    private static byte[] ssidBytes(String ssid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < ssid.length()) {
            // An escape needs both following characters to be hex digits. "\xZ1", or a "\x" too
            // close to the end, is kept as plain text.
            if (ssid.startsWith("\\x", i) && i + 4 <= ssid.length() && isHex(ssid.charAt(i + 2)) && isHex(ssid.charAt(i + 3))) {
                out.write(Integer.parseInt(ssid.substring(i + 2, i + 4), 16));
                i += 4;
            } else {
                // Searching from i + 1 lets a failed escape at i be copied as text instead of
                // being found again at i forever.
                int end = ssid.indexOf("\\x", i + 1);
                if (end < 0) {
                    end = ssid.length();
                }
                byte[] text = ssid.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(text, 0, text.length);
                i = end;
            }
        }
        return out.toByteArray();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
