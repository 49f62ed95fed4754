/*
 * Refreshes the share intent with the brief text, a blank line, then the detailed status; it does
 * nothing until the share provider exists.
 */
package sasc.android.smartcard;

final class ShareIntentUpdater implements Runnable{
	
	final MainActivity activity;    
	ShareIntentUpdater(final MainActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if(activity.shareActionProvider != null){
			activity.shareActionProvider.setShareIntent(MainActivity.createShareIntent(activity.briefFragment.getBriefText() + "\n\n" + activity.detailedFragment.getStatus()));
		}
	}

	
}
