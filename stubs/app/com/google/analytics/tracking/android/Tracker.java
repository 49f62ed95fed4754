/*
 * Hits go only to the Android log under tag GAV2; the real Tracker sends them to Google Analytics.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics for Android v2. The tracker: each hit is written to the log
 * under the tag GAV2 and sent nowhere.
 */
public class Tracker {

    private final String appName;
    private String referrer;
    private String campaign;

    Tracker(String appName) {
        this.appName = appName;
    }

    /** An event. */
    public void sendEvent(String category, String action, String label, Long value) {
        hit("event", "category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    /** A timing. */
    public void sendTiming(String category, long intervalMillis, String name, String label) {
        hit("timing", "category=" + category + " interval=" + intervalMillis + " name=" + name + " label=" + label);
    }

    /** The referrer the next hits carry. */
    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    /** The campaign the next hits carry. */
    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    /** A screen view. */
    void sendView(String screen) {
        hit("appview", "screen=" + screen);
    }

    private void hit(String type, String fields) {
        Log.i("GAV2", appName + " " + type + " " + fields
                + (campaign != null ? " campaign=" + campaign : "")
                + (referrer != null ? " referrer=" + referrer : ""));
    }
}
