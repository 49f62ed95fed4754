package com.google.android.a.a;

/**
 * Stand-in for Google Play's License Verification Library (obfuscated names as the app calls
 * them). The obfuscator for stored licence data; the app only builds it and hands it to the policy.
 */
public class a_2 {

    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}
