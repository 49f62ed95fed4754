/*
 * Clears the detailed fragment's text on the UI thread; it does nothing if that fragment has not
 * been created.
 */
package sasc.android.smartcard;

final class ClearOutputRunnable implements Runnable{ 
    	final MainActivity activity;
    	
    	ClearOutputRunnable(final MainActivity activity){
    		this.activity = activity;
    	}
    	
		@Override
    	public final void run() {
    		if(activity.detailedFragment != null) activity.detailedFragment.clear();
    	}
    }
