/*
 * Its default tracker is this package's log-only Tracker, named by the first context's package.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics for Android v2. The analytics instance that hands out the
 * default tracker.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final String appName;
    private Tracker defaultTracker;

    private GoogleAnalytics(String appName) {
        this.appName = appName;
    }

    /** The single instance. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getPackageName());
        }
        return instance;
    }

    /** The default tracker. */
    public synchronized Tracker getDefaultTracker() {
        if (defaultTracker == null) {
            defaultTracker = new Tracker(appName);
        }
        return defaultTracker;
    }
}
