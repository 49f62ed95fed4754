/*
 * Broadcast receiver that prints a GCM message on MainActivity, set apart by blank lines.
 */
package sasc.android.smartcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class GcmMessageReceiver extends BroadcastReceiver {

	final MainActivity activity;
	
	GcmMessageReceiver(final MainActivity activity){
		this.activity = activity;
		
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final Bundle extras = intent.getExtras();
		
		final String message = extras.getString("sasc.android.smartcard.EXTRA_gcm_message");
		
		// A missing extra prints as "GCM message: null", because string concatenation turns null
		// into the text "null".
		final String line = "\nGCM message: " + message + "\n";
		
		activity.printSpannedLine(line);
	}
}
