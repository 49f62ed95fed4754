package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics for Android v2 (obfuscated names as the app calls them). The
 * tracker: each hit is written to the log under the tag GAV2 and sent nowhere.
 */
public class bn {

    private final String appName;
    private String referrer;
    private String campaign;

    bn(String appName) {
        this.appName = appName;
    }

    /** An event (sendEvent). */
    public void a(String category, String action, String label, Long value) {
        hit("event", "category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    /** A timing (sendTiming). */
    public void a(String category, long intervalMillis, String name, String label) {
        hit("timing", "category=" + category + " interval=" + intervalMillis + " name=" + name + " label=" + label);
    }

    /** The referrer the next hits carry (setReferrer). */
    public void e(String referrer) {
        this.referrer = referrer;
    }

    /** The campaign the next hits carry (setCampaign). */
    public void f(String campaign) {
        this.campaign = campaign;
    }

    /** A screen view (sendView). */
    void a(String screen) {
        hit("appview", "screen=" + screen);
    }

    private void hit(String type, String fields) {
        Log.i("GAV2", appName + " " + type + " " + fields
                + (campaign != null ? " campaign=" + campaign : "")
                + (referrer != null ? " referrer=" + referrer : ""));
    }
}
