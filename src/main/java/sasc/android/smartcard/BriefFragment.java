/*
 * Shows a short summary of a scanned card in three sections (ATR, EMV application, other), each
 * hidden when it has no text. showBrief is the only entry point for updates and must run on the
 * main thread. Values that arrive before onCreateView has built the views are held in the pending
 * fields and replayed there once. After each update a BriefScroller is posted so the scroll view
 * ends at the bottom.
 */
package sasc.android.smartcard;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public final class BriefFragment extends SherlockFragment {

	/**
	 * Set in onCreateView; until then it and the views below are null, which is how showBrief
	 * tells that the layout does not yet exist.
	 */
	View rootView;
	TextView atrText;
	TextView emvText;
	TextView otherText;
	ScrollView scrollView;

	/**
	 * Hold the last non-empty values received before the views existed; onCreateView passes them
	 * to showBrief and then nulls them.
	 */
	CharSequence pendingAtr;
	CharSequence pendingEmv;
	CharSequence pendingOther;


	/**
	 * Joins the three sections' current text, each followed by a newline, so an empty section
	 * still adds one. For example ATR "A", EMV "" and other "C" gives "A\n\nC\n". Returns ""
	 * before onCreateView.
	 */
	public final String getBriefText(){
		final StringBuilder sb = new StringBuilder();
		if(atrText != null){
			final CharSequence cs = atrText.getText();
			if(cs != null){
				sb.append(cs + "\n");
			}
		}
		if(emvText != null){
			final CharSequence cs = emvText.getText();
			if(cs != null){
				sb.append(cs + "\n");
			}
		}
		if(otherText != null){
			final CharSequence cs = otherText.getText();
			if(cs != null){
				sb.append(cs + "\n");
			}
		}
		return sb.toString();
	}

	public final void showBrief(final CharSequence atr, final CharSequence emv, final CharSequence other){
		// Calls from other threads are logged and dropped; nothing is queued for later.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()){
			DebugLog.logError("Tried to update UI outside main thread!");
		}else{

			// The placeholder is hidden as soon as any argument is non-null, even an empty one.
			if(rootView != null && (atr != null || emv != null || other != null)){
				final View tv = rootView.findViewById(R.id.briefEmptyText);
				tv.setVisibility(View.GONE);
			}

			// A null or zero-length value clears and hides its section instead of showing an empty
			// box.
			if(atr != null && atr.length() > 0){
				if(atrText != null){
					atrText.setText(atr);
					if(rootView != null){
						final View tv = rootView.findViewById(R.id.briefAtr);
						tv.setVisibility(View.VISIBLE);
					}
				}else{
					// Views not created yet; shown in onCreateView
					pendingAtr = atr;
				}
			}else{
				if(atrText != null){
					atrText.setText("");
				}
				if(rootView != null){
					final View tv = rootView.findViewById(R.id.briefAtr);
					tv.setVisibility(View.GONE);
				}
			}
			if(emv != null && emv.length() > 0){
				if(emvText != null){
					emvText.setText(emv);
					if(rootView != null){
						final View tv = rootView.findViewById(R.id.briefAppEmv);
						tv.setVisibility(View.VISIBLE);
					}
				}else{
					pendingEmv = emv;
				}
			}else {
				if(emvText != null){
					emvText.setText("");
					if(rootView != null){
						final View tv = rootView.findViewById(R.id.briefAppEmv);
						tv.setVisibility(View.GONE);
					}
				}
			}
			if(other != null && other.length() > 0){
				if(otherText != null){
					otherText.setText(other);
					if(rootView != null){
						final View tv = rootView.findViewById(R.id.briefAppOther);
						tv.setVisibility(View.VISIBLE);
					}
				}else{
					pendingOther = other;
				}
			}else {
				if(otherText != null){
					otherText.setText("");
				}
				if(rootView != null){
					final View tv = rootView.findViewById(R.id.briefAppOther);
					tv.setVisibility(View.GONE);
				}
			}

			// Posted rather than run at once, so the scroll happens on a later pass of the main
			// loop, after the new text has been laid out.
			if(scrollView != null){
				scrollView.post(new BriefScroller(this));
			}
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.tab_brief, container, false);
		atrText = (TextView) rootView.findViewById(R.id.briefAtrInfo);
		emvText = (TextView) rootView.findViewById(R.id.briefAppEmvInfo);
		otherText = (TextView) rootView.findViewById(R.id.briefAppOtherText);
		scrollView = (ScrollView) rootView.findViewById(R.id.tabBriefScroll);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_ALWAYS);

		// Replays values that arrived before the views existed, once. This must come after the view
		// fields are assigned, or the values would just be stored as pending again.
		this.showBrief(pendingAtr, pendingEmv, pendingOther);
		// Cleared so a later recreation of the view does not replay values that have since been
		// replaced.
		pendingAtr = pendingEmv = pendingOther = null;

		DebugLog.logVerbose("bv.onCreateView: end bundle: " + savedInstanceState + " " + MainActivity.eventCounter.incrementAndGet());
		return rootView;
	}

}
