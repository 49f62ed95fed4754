/*
 * Scrolls a StatusFragment's log to its last line when the posted task runs on the main thread.
 */
package sasc.android.smartcard;

import android.widget.ScrollView;

final class StatusScroller implements Runnable{
	final StatusFragment fragment;
	StatusScroller(final StatusFragment fragment){
		this.fragment = fragment;
	}

	@Override public final void run() {
		 // Relies on statusScroll having been set; append posts this only when it is non-null.
		 fragment.statusScroll.fullScroll(ScrollView.FOCUS_DOWN);
	}
}
