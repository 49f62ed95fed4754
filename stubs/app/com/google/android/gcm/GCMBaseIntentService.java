package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Stand-in for Google Cloud Messaging's client library; no server. The base of the app's GCM
 * IntentService: it hands the intents the GCM broadcast brings to the subclass' callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + TextUtils.join(",", senderIds));
    }

    /** A message arrived from the cloud. */
    protected abstract void onMessage(Context context, Intent intent);

    /** The device was registered; the id is already stored. */
    protected abstract void onRegistered(String registrationId);

    /** Registration failed with an error that is not recoverable. */
    protected abstract void onError(String errorId);

    /** The device was unregistered; the stored id is already cleared. */
    protected abstract void onUnregistered();

    /** Registration failed with SERVICE_NOT_AVAILABLE; true lets the registrar ask again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        final String action = intent.getAction();
        if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(action)) {
            final String registrationId = intent.getStringExtra("registration_id");
            final String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.storeRegistrationId(context, registrationId);
                onRegistered(registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                GCMRegistrar.storeRegistrationId(context, "");
                onUnregistered();
            } else if (error != null) {
                if ("SERVICE_NOT_AVAILABLE".equals(error) && onRecoverableError(context, error)) {
                    GCMRegistrar.retry(context);
                } else {
                    onError(error);
                }
            }
        }
    }
}
