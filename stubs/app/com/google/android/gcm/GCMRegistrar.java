package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Stand-in for Google Cloud Messaging's client library; no server. The registrar: checks the
 * device, keeps the registration id, and asks the Google services framework for a registration
 * (whose answer, if any, comes back to the app's GCMIntentService as a REGISTRATION intent).
 */
public final class GCMRegistrar {

    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /** Senders of the registration in progress; cleared when the requesting component is destroyed. */
    private static String[] pendingSenders;

    private GCMRegistrar() {
    }

    /** Checks the device can use GCM: the Google services framework must be installed. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Asks the Google services framework to register this app for the given senders. */
    public static synchronized void register(Context context, String... senderIds) {
        pendingSenders = senderIds;
        final Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    /** Called when the requesting component is destroyed: forgets the registration in progress. */
    public static synchronized void onDestroy(Context context) {
        pendingSenders = null;
    }

    /** Asks again after a recoverable error, unless the requesting component has gone. */
    static synchronized void retry(Context context) {
        if (pendingSenders != null) {
            register(context, pendingSenders);
        }
    }

    /** Stores the registration id ("" clears it). */
    static void storeRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
