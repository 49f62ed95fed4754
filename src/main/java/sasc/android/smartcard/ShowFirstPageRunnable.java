/*
 * Switches the view pager to its first page, index 0, on the UI thread; a null pager is ignored.
 */
package sasc.android.smartcard;

final class ShowFirstPageRunnable implements Runnable{ 
    	final MainActivity activity;
    	
    	ShowFirstPageRunnable(final MainActivity activity){
    		this.activity = activity;
    	}
    	
		@Override
    	public final void run() {
    		if(activity.viewPager != null) activity.viewPager.setCurrentItem(0);
    	}
    }
