/*
 * Handles GCM callbacks. When a message carries a non-empty "notification" extra, onMessage posts
 * a numbered notification that opens MainActivity. It also broadcasts the raw text, which
 * GcmMessageReceiver prints. Registration, unregistration and errors are only logged, and the
 * registration id is also attached to ACRA crash reports.
 */
package sasc.android.smartcard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
        // The superclass receives this sender id string.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected final void onUnregistered(){
        DebugLog.logVerbose("GCMIntentService: Device unregistered");
    }
    
	/**
	 * Per-service counter appended to notification text so successive messages are numbered.
	 */
	private final AtomicInteger messageCount = new AtomicInteger(0);

    @Override
    protected final void onMessage(final Context context, final Intent intent) {
        DebugLog.logDebug("GCMIntentService: Received message");
        
        final String gcmExtraKeyNotification = "notification";
        final String gcmExtraKeyDialog = "dialog";
        intent.getStringExtra("from");
        intent.getStringExtra("collapse_key");
        final String notificationText = intent.getStringExtra(gcmExtraKeyNotification);
        intent.getStringExtra(gcmExtraKeyDialog);
             
        // A missing or empty notification extra ends handling here, so no notification is posted
        // and nothing is broadcast.
        if (notificationText == null || notificationText.isEmpty()){
            return;
        }

        // For example, a first message "Hello" shows "Hello1" and the next "Hello2"; the broadcast
        // below carries the text without the number.
        final String text = notificationText + messageCount.incrementAndGet();
        
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        
        final Intent showMainActivityIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance instead of stacking a
        // new one.
        showMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, showMainActivityIntent, 0);
        
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("Message from the cloud")
        .setContentText(text)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setWhen(System.currentTimeMillis())
        .setPriority(Notification.PRIORITY_HIGH);
           
        // The string resource id serves as the notification id, so each new message replaces the
        // previous one.
        notificationManager.notify(R.string.gcm_intent_service_started, notificationBuilder.build());
        
        final Intent gcmMessageDisplayIntent = new Intent("sasc.android.smartcard.DISPLAY_GCM_MESSAGE");
        // GcmMessageReceiver reads the message from this extra key.
        gcmMessageDisplayIntent.putExtra("sasc.android.smartcard.EXTRA_gcm_message", notificationText);
        context.sendBroadcast(gcmMessageDisplayIntent);
    }
   
    @Override
    public final void onError(final String errorId) {
    	DebugLog.logDebug("Received error: " + errorId);
    }
   
    @Override
    protected final boolean onRecoverableError(final Context context, final String errorId) {

        // log message
        DebugLog.logDebug("GCMIntentService: Received error: " + errorId);
        // Whether a retry happens is left to the superclass's result.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected final void onRegistered(final String registrationId){
    	DebugLog.logVerbose("GCMIntentService: received registrationId: " + registrationId);
		// Any exception from ACRA is swallowed, so registration handling always returns normally.
		try {
            org.acra.ACRA.getErrorReporter().putCustomData("gcm_registration_id", "" + registrationId);
		}
		catch (Exception cannotSetExtra) {
			// Ignored
		}
        
	}
}
