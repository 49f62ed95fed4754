/*
 * Switches the view pager to its third page, index 2, on the UI thread; a null pager is ignored.
 */
package sasc.android.smartcard;

final class ShowThirdPageRunnable implements Runnable{ 
    	final MainActivity activity;
    	
    	ShowThirdPageRunnable(final MainActivity activity){
    		this.activity = activity;
    	}
    	
		@Override
    	public final void run() {
    		if(activity.viewPager != null) activity.viewPager.setCurrentItem(2);
    	}
    }
