package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging's client library; no server. The receiver the manifest
 * declares for the framework's RECEIVE and REGISTRATION broadcasts: it hands each one on to the
 * app's GCMIntentService (the class GCMIntentService in the app's package).
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
