/*
 * Shows the about screen: a version line from the package manager, a note when a matching debug
 * add-on package is present, and a feedback view that hands the same version text to a
 * FeedbackClickListener for the email. Analytics tracking runs between onStart and onStop.
 */
package sasc.android.smartcard.activities;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import sasc.android.smartcard.R;

/**
 * Activity for showing application information
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about);

		TextView versionView = (TextView) this.findViewById(R.id.about_version_view);
		TextView feedbackView = (TextView) this.findViewById(R.id.about_feedback_view);
		TextView aboutTextView = (TextView) this.findViewById(R.id.about_text_view);

		// Stays empty when the package lookup fails, so the view then reads "Version: " with
		// nothing after it.
		String versionName = "";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException namenotfoundexception) {
		}

		// Lets links in the about text respond to taps.
		aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
		getWindow().setFormat(PixelFormat.RGBA_8888);

		versionView.append("Version: " + versionName + "\n");

		// checkSignatures returns SIGNATURE_MATCH (zero) when the signatures agree and a negative
		// code otherwise, including when either package is not installed. The test is therefore
		// true only when both packages are installed and signed alike.
		boolean debugAddonIsInstalled = getPackageManager().checkSignatures("sasc.android.smartcard.debug", "sasc.android.smartcard") >= PackageManager.SIGNATURE_MATCH;
		if (debugAddonIsInstalled) {
			versionView.append("Debug Addon installed\n");
		}

		feedbackView.setOnClickListener(new FeedbackClickListener(this, "Version: " + versionName));

	}


	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
