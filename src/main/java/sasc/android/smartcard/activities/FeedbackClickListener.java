/*
 * Handles clicks on the about screen's feedback view. On each click it builds a plain email from
 * the version text given at construction plus the Android release and device model, then offers it
 * through the system app chooser.
 */
package sasc.android.smartcard.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.R;
import sasc.android.util.AndroidUtils;

/**
 * Click listener that lets user email feedback etc
 */
public final class FeedbackClickListener implements View.OnClickListener {
	AboutActivity activity;
	String versionInfo;

	FeedbackClickListener(AboutActivity aboutActivity, String version) {
		super();
		activity = aboutActivity;
		versionInfo = version;
	}

	public final void onClick(View v) {
		// Example body: "Version: <name>\nAndroid: <release>\nPhone: <model>", one item per line.
		String body = versionInfo + "\nAndroid: " + Build.VERSION.RELEASE + "\nPhone: " + Build.MODEL;
		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("message/rfc822");
		String[] recipients = {"feedback@mail.example"};
		intent.putExtra("android.intent.extra.EMAIL", recipients);
		intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_name) + " feedback");
		intent.putExtra("android.intent.extra.TEXT", body);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			// Wrapping the intent in a chooser makes the system ask which app to use. If no app
			// can take it, the exception is only logged and the click has no visible effect.
			intent = Intent.createChooser(intent, activity.getString(R.string.app_name) + " feedback");
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugLog.logDebug("No email app found: " + AndroidUtils.stackTraceToString(e));
		}
	}
}
