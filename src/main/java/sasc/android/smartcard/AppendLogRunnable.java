/*
 * Runs on the UI thread to add text to the detailed fragment, or to queue it in messageQueue until
 * that fragment exists.
 */
package sasc.android.smartcard;

final class AppendLogRunnable implements Runnable{
    	    		
    	final MainActivity activity;
    	private final CharSequence text;
    	
    	AppendLogRunnable(final MainActivity activity, final CharSequence text){
    		this.activity = activity;
    		this.text = text;
    	}
    	
		@Override
    	public final void run() {
    		if(activity.detailedFragment != null) activity.detailedFragment.append(text);
    		else activity.messageQueue.add(text);
    	}
    }
