package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for Google Analytics for Android v2 (obfuscated names as the app calls them). The
 * public face of the tracker helper: the same single instance as p.a().
 */
public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
        p.a().a(activity);
    }

    public void activityStop(Activity activity) {
        p.a().b(activity);
    }
}
