/*
 * Adds text to the log fragment when it exists, otherwise parks it in pendingQueue so it can be
 * shown once the fragment appears.
 */
package sasc.android.smartcard;

final class AppendOutputRunnable implements Runnable{
    	final MainActivity activity;
    	private final CharSequence text;
    	
    	AppendOutputRunnable(final MainActivity activity, final CharSequence text){
    		this.activity = activity;
    		this.text = text;
    	}
    	
		@Override
    	public final void run() {
    		if(activity.logFragment != null) activity.logFragment.append(text);
    		else activity.pendingQueue.add(text);
    	}
    }
