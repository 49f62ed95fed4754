package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics for Android v2 (obfuscated names as the app calls them). The
 * analytics instance (GoogleAnalytics) that hands out the default tracker.
 */
public class ap {

    private static ap instance;

    private final String appName;
    private bn defaultTracker;

    private ap(String appName) {
        this.appName = appName;
    }

    /** The single instance (getInstance). */
    public static synchronized ap a(Context context) {
        if (instance == null) {
            instance = new ap(context.getPackageName());
        }
        return instance;
    }

    /** The default tracker (getDefaultTracker). */
    public synchronized bn a() {
        if (defaultTracker == null) {
            defaultTracker = new bn(appName);
        }
        return defaultTracker;
    }
}
