/*
 * Shows the card's ATR, EMV and other summaries in the brief fragment. If that fragment is not yet
 * created, it only writes the three values to the debug log.
 */
package sasc.android.smartcard;

	final class ShowCardInfoRunnable implements java.lang.Runnable {
    	final MainActivity activity;
    	final private CharSequence atr, emv, other;
    	
    	ShowCardInfoRunnable(final MainActivity activity, final CharSequence atr, final CharSequence emv, final CharSequence other){
    		this.activity = activity;
    		this.atr = atr;
    		this.emv = emv;
    		this.other = other;
    	}
    	
		@Override
    	public final void run(){
    		if(activity.briefFragment != null){
    			activity.briefFragment.showBrief(atr, emv, other);
    		}
    		else{
    			DebugLog.logDebug("TODO atr: "  + atr + ", " + "emv: " +  emv + ", "+ "other: " + other);
    		}
    	}
    }
