package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics for Android v2 (obfuscated names as the app calls them). The
 * tracker helper (EasyTracker): reports each activity start as a screen view on the default
 * tracker.
 */
public class p {

    private static final p INSTANCE = new p();

    private Context context;

    p() {
    }

    /** The single instance. */
    public static p a() {
        return INSTANCE;
    }

    /** The default tracker (getTracker); a context must have been given first. */
    public static bn b() {
        return ap.a(INSTANCE.context).a();
    }

    /** Gives the helper its context (setContext). */
    public synchronized void a(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
    }

    /** An activity started (activityStart). */
    public synchronized void a(Activity activity) {
        a((Context) activity);
        b().a(activity.getClass().getName());
    }

    /** An activity stopped (activityStop): nothing to report. */
    public void b(Activity activity) {
    }
}
