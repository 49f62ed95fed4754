/*
 * Dismisses the activity's progress dialog and then releases the latch. If the activity is
 * finishing, it does neither, so anyone waiting on the latch stays blocked.
 */
package sasc.android.smartcard;

import java.util.concurrent.CountDownLatch;

final class DismissProgressRunnable implements java.lang.Runnable {
    final MainActivity activity;
    private final CountDownLatch latch;
	
	DismissProgressRunnable(final MainActivity activity, final CountDownLatch latch){
		this.activity = activity;
		this.latch = latch;
	}
	
	@Override
	public final void run() {
		if(!activity.isFinishing()){
			if(activity.progressDialog != null)activity.progressDialog.dismiss();
			latch.countDown();
		}
	}
}
