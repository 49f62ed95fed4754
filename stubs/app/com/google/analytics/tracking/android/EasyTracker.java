/*
 * activityStart sets the context and logs a screen view named after the activity class through the
 * log-only default tracker.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics for Android v2. The tracker helper: reports each activity start
 * as a screen view on the default tracker.
 */
public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    private Context context;

    private EasyTracker() {
    }

    /** The single instance. */
    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    /** The default tracker; a context must have been given first. */
    public static Tracker getTracker() {
        return GoogleAnalytics.getInstance(INSTANCE.context).getDefaultTracker();
    }

    /** Gives the helper its context. */
    public synchronized void setContext(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
    }

    /** An activity started. */
    public synchronized void activityStart(Activity activity) {
        setContext(activity);
        getTracker().sendView(activity.getClass().getName());
    }

    /** An activity stopped: nothing to report. */
    public void activityStop(Activity activity) {
    }
}
