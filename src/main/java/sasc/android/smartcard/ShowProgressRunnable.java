/*
 * Replaces any open progress dialog with a new one showing the given title and message, then
 * releases the latch. If the activity is finishing, nothing is shown and the latch is not
 * released.
 */
package sasc.android.smartcard;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

final class ShowProgressRunnable implements java.lang.Runnable {
    	
	final MainActivity activity;
	private final DialogInterface.OnCancelListener cancelListener; 
	private final String title, message;
	private final CountDownLatch latch;
	
	ShowProgressRunnable(final MainActivity activity, final DialogInterface.OnCancelListener cancelListener, final String title, final String message, final CountDownLatch latch){
		this.activity = activity;
		this.cancelListener = cancelListener;
		this.title = title;
		this.message = message;
		this.latch = latch;
	}
	
	@Override
	public final void run() {
		if(!activity.isFinishing()){
			// Dismissing the previous dialog first keeps at most one progress dialog on screen.
			if(activity.progressDialog != null)activity.progressDialog.dismiss();
			// Indeterminate and cancelable by the user, who cancels through cancelListener.
			activity.progressDialog = ProgressDialog.show(activity, title, message, true, true, cancelListener);
			latch.countDown();
		}
	}
}
