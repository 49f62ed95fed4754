package com.google.android.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for Google Play's License Verification Library (obfuscated names as the app calls
 * them). The licence checker. There is no licensing service here: the stand-in for the licence
 * server refuses every check, answering NOT_LICENSED (561) through the callback, as the real
 * checker does, on a handler rather than inside the call. Nothing in it allows.
 */
public class i {

    private static final int NOT_LICENSED = 561;

    private final String packageName;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public i(Context context, t policy, String encodedPublicKey) {
        this.packageName = context.getPackageName();
    }

    /** Checks the licence (checkAccess); the answer arrives later through the callback. */
    public synchronized void a(final m callback) {
        Log.i("LicenseChecker", "Checking licence of " + packageName);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.b(NOT_LICENSED);
            }
        });
    }

    /** Releases the checker (onDestroy): answers not yet delivered are dropped. */
    public synchronized void a() {
        handler.removeCallbacksAndMessages(null);
    }
}
