package com.google.android.a.a;

/**
 * Stand-in for Google Play's License Verification Library (obfuscated names as the app calls
 * them). The callback that receives the outcome of a licence check.
 */
public interface m {

    /** The app may run (allow). */
    void a(int reason);

    /** The app may not run (dontAllow); reason 561 is NOT_LICENSED, 291 RETRY. */
    void b(int reason);

    /** The check itself failed (applicationError). */
    void c(int errorCode);
}
