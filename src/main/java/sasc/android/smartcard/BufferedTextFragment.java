/*
 * Shows a growing, link-clickable text log that can receive text before its view exists. append
 * writes straight into the TextView once onCreateView has run, and otherwise adds the text to a
 * queue supplied by the caller. onCreateView then drains that queue in poll order into the new
 * TextView. Appends must come from the main thread.
 */
package sasc.android.smartcard;

import android.annotation.SuppressLint;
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

import java.util.Queue;

/**
 * Suppresses Android's lint check for fragments that lack a no-argument constructor, since the
 * only constructor here takes the queue.
 */
@SuppressLint("ValidFragment")
final class BufferedTextFragment extends SherlockFragment {

	TextView statusText;
	ScrollView statusScroll;
	/**
	 * Supplied by the caller, so text buffered here lives in a queue the caller also holds.
	 */
	final Queue<CharSequence> pending;
	final int layoutId;

	public BufferedTextFragment(final Queue<CharSequence> pending){
		this.pending = pending;
		this.layoutId = R.layout.fragment;
	}

	/**
	 * Returns "" while the view has not been created.
	 */
	public final String getText(){
		if(statusText != null){
			final CharSequence cs = statusText.getText();
			if(cs != null){
				return cs.toString();
			}
		}
		return "";
	}
	public final void append(final CharSequence text){

		// Off-main-thread calls are logged and the text is discarded, not buffered.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			DebugLog.logError("Tried to update UI outside main thread!");
		}else{

			if(statusText != null){
				statusText.append(text);
				if(statusScroll != null){
					statusScroll.post(new ScrollToBottomRunnable(this));
				}
			}else{
				// Views not created yet; drained in onCreateView
				pending.add(text);
			}
		}
	}


	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View rootView = inflater.inflate(layoutId, container, false);
		statusText = (TextView) rootView.findViewById(R.id.TEXT_STATUS_ID);

		// Makes links in the text clickable, replacing any other movement method; a null method
		// fails the instanceof test too.
		final MovementMethod m = statusText.getMovementMethod();
		if((m == null) || !(m instanceof LinkMovementMethod)){
			statusText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		statusScroll = (ScrollView) rootView.findViewById(R.id.SCROLLER_ID);
		statusScroll.setSmoothScrollingEnabled(true);
		statusScroll.setOverScrollMode(ScrollView.OVER_SCROLL_ALWAYS);

		//Draw waiting data
		CharSequence cs = pending.poll();
		// poll returns null once the queue is empty, which ends the loop; no scroll is posted for
		// the drained text.
		while(cs != null){
			statusText.append(cs);
			cs = pending.poll();
		}

		DebugLog.logVerbose("tv.onCreateView: end bundle: "+savedInstanceState + " " + MainActivity.eventCounter.incrementAndGet());
		return rootView;
	}

}
