/*
 * Scrolls a BriefFragment's scroll view to the bottom when the posted task runs on the main
 * thread.
 */
package sasc.android.smartcard;

import android.widget.ScrollView;

final class BriefScroller implements Runnable{
	final BriefFragment fragment;
	BriefScroller(final BriefFragment fragment){
		this.fragment = fragment;
	}

	@Override public final void run() {
		// Relies on onCreateView having set scrollView; showBrief posts this only when it is
		// non-null.
		fragment.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}
}
