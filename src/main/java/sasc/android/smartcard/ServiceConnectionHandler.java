package sasc.android.smartcard;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Connects MainActivity to CardReaderService. */
final class ServiceConnectionHandler implements ServiceConnection{
	
	final MainActivity activity;
	
	ServiceConnectionHandler(final MainActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		DebugLog.logDebug("onServiceConnected");
		// The cast to LocalBinder holds only for this app's in-process service.
		activity.cardReaderService = ((LocalBinder) service).getService();
		// Set before the activity is notified, so onServiceBound already sees the bound
		// state.
		activity.serviceBound.set(true);
		activity.onServiceBound(activity.cardReaderService);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		DebugLog.logError("Service has unexpectedly disconnected");
	}
}
