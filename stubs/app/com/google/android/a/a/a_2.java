package com.google.android.a.a;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for Google Play's License Verification Library (obfuscated names as the app calls
 * them). The obfuscator for stored licence data: values are mixed with a key stream derived from
 * the salt, the package name and the device id, so stored data is bound to this app and device.
 */
public class a_2 {

    private final byte[] seed;

    public a_2(byte[] salt, String packageName, String deviceId) {
        final byte[] id = (packageName + deviceId).getBytes(StandardCharsets.UTF_8);
        seed = new byte[salt.length + id.length];
        System.arraycopy(salt, 0, seed, 0, salt.length);
        System.arraycopy(id, 0, seed, salt.length, id.length);
    }

    /** Obfuscates a value stored under the given key. */
    public String a(String original, String key) {
        final byte[] data = (key + original).getBytes(StandardCharsets.UTF_8);
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] block = seed;
        for (int i = 0; i < data.length; i++) {
            if (i % 32 == 0) {
                block = digest.digest(block);
            }
            data[i] ^= block[i % 32];
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
