package com.google.android.a.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Google Play's License Verification Library (obfuscated names as the app calls
 * them). The policy: keeps the licence server's last answer, obfuscated, in its own preferences.
 */
public class t {

    private final SharedPreferences preferences;
    private final a_2 obfuscator;

    public t(Context context, a_2 obfuscator) {
        this.preferences = context.getSharedPreferences("com.android.vending.licensing.ServerManagedPolicy", Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
    }

    /** Records the server's answer (256 LICENSED, 561 NOT_LICENSED, 291 RETRY). */
    void a(int response) {
        preferences.edit()
                .putString("lastResponse", obfuscator.a(Integer.toString(response), "lastResponse"))
                .commit();
    }
}
