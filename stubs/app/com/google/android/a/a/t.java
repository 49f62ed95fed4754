package com.google.android.a.a;

import android.content.Context;

/**
 * Stand-in for Google Play's License Verification Library (obfuscated names as the app calls
 * them). The policy; the app only builds it and hands it to the checker.
 */
public class t {

    public t(Context context, a_2 obfuscator) {
    }
}
