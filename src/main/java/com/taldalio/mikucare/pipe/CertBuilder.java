/*
 * Creates a 2048-bit RSA key pair for one user and stores it, with the public key's SHA-256
 * fingerprint, in private shared preferences; deleteCertificate removes the same two entries. Both
 * methods build names through key, a string resource, a dot and the user id, so they always match.
 */
package com.taldalio.mikucare.pipe;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.taldalio.mikucare.R;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

/**
 * The app's own key pair per user, which the camera learns as this app's certificate. It is kept
 * in the app's preferences as "privateKey|publicKeyPem", the form Preferences.getPublicKey reads,
 * with the public key's SHA-256 fingerprint beside it.
 */
public class CertBuilder {
    private static final int KEY_SIZE = 2048;

    public static void generateCertificate(Context context, String userId) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();
            byte[] publicKey = keyPair.getPublic().getEncoded();

            String privateKey = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP);
            // Base64.DEFAULT wraps at 76 characters and ends with a newline, so the END line
            // starts on its own line; the private key uses NO_WRAP, and since Base64 has no '|',
            // splitting the stored value on the first '|' is unambiguous.
            String certificate = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.encodeToString(publicKey, Base64.DEFAULT)
                    + "-----END PUBLIC KEY-----\n";

            StringBuilder fingerprint = new StringBuilder();
            // Each of the 32 digest bytes becomes two uppercase hex digits joined by colons, 95
            // characters in all; the mask turns a byte such as -1 into 255, printed as FF.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(publicKey)) {
                if (fingerprint.length() > 0) {
                    fingerprint.append(':');
                }
                fingerprint.append(String.format("%02X", b & 0xFF));
            }

            // Both entries go in one edit, replacing any pair the user had; apply writes to disk
            // in the background.
            preferences(context).edit()
                    .putString(key(context, R.string.preferences_certificate, userId), privateKey + "|" + certificate)
                    .putString(key(context, R.string.preferences_fingerprint, userId), fingerprint.toString())
                    .apply();
            Timber.d("generated certificate for %s", userId);
        } catch (NoSuchAlgorithmException e) {
            Timber.e("Unable to generate certificate: %s", e.getLocalizedMessage());
        }
    }

    public static void deleteCertificate(Context context, String userId) {
        preferences(context).edit()
                .remove(key(context, R.string.preferences_certificate, userId))
                .remove(key(context, R.string.preferences_fingerprint, userId))
                .apply();
        Timber.d("deleted certificate for %s", userId);
    }

    private static String key(Context context, int name, String userId) {
        return context.getString(name) + "." + userId;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
    }
}
