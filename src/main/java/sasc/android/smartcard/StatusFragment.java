/*
 * Shows an append-only, link-clickable status log in a scroll view. Unlike BufferedTextFragment it
 * keeps no buffer, so text appended before onCreateView has run is lost. Each successful append
 * posts a StatusScroller so the log stays scrolled to its newest line. clear and getStatus also
 * act only once the views exist.
 */
package sasc.android.smartcard;

import android.os.Bundle;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public final class StatusFragment extends SherlockFragment {

	TextView statusText;
	ScrollView statusScroll;

	/**
	 * Does nothing before onCreateView, because statusText is still null.
	 */
	public final void clear(){
		if(statusText != null){
			statusText.setText("");
		}
	}
	public final void append(final CharSequence text){
		// Off-main-thread calls are logged and the text is dropped.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			DebugLog.logError("Tried to update UI outside main thread!");
		}else{
			// Before the view exists the text is silently discarded.
			if(statusText != null){
				statusText.append(text);
				if(statusScroll != null){
					statusScroll.post(new StatusScroller(this));
				}
			}
		}
	}
	/**
	 * Returns "" before the view exists, so callers never get null.
	 */
	public final String getStatus(){
		if(statusText != null){
			final CharSequence cs = statusText.getText();
			if(cs != null){
				return cs.toString();
			}
		}
		return "";
	}
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The superclass result is discarded; the fragment supplies its own inflated layout below.
		super.onCreateView(inflater, container, savedInstanceState);

		final View rootView = inflater.inflate(R.layout.fragment, container, false);
		statusText = (TextView) rootView.findViewById(R.id.TEXT_STATUS_ID);

		// Makes links clickable unless a LinkMovementMethod is already set.
		final MovementMethod m = statusText.getMovementMethod();
		if((m == null) || !(m instanceof LinkMovementMethod)){
			statusText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		statusScroll = (ScrollView) rootView.findViewById(R.id.SCROLLER_ID);
		statusScroll.setSmoothScrollingEnabled(true);
		statusScroll.setOverScrollMode(ScrollView.OVER_SCROLL_ALWAYS);


		DebugLog.logVerbose("dv.onCreateView: end bundle: "+savedInstanceState + " " + MainActivity.eventCounter.incrementAndGet());
		return rootView;
	}

}
