/*
 * Scrolls a buffered text fragment's scroll view to the bottom so the newest text stays visible.
 */
package sasc.android.smartcard;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements java.lang.Runnable{
	
    final BufferedTextFragment owner;
    
    ScrollToBottomRunnable(final BufferedTextFragment textFragment){
        this.owner = textFragment;
    }

    // Used for forcing scroll to bottom
    @Override
    public final void run() {
    		// fullScroll with FOCUS_DOWN moves to the end of the content rather than by one page.
    		owner.statusScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }
}
