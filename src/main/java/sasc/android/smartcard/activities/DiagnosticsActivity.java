/*
 * Shows a diagnostics screen whose single text view gets a fixed heading followed by a fixed
 * string; nothing is computed at run time.
 */
package sasc.android.smartcard.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import sasc.android.smartcard.R;

/**
 * Activity for presenting diagnostics information
 */
public class DiagnosticsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.diagnostics);

		TextView text = (TextView) this.findViewById(R.id.diagnostics_text_view);
		text.setText("Diagnostics for this application\n\n" + "qwerty");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker sees when the screen is visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
