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

	FeedbackClickListener(AboutActivity aboutactivity, String version) {
		super();
		activity = aboutactivity;
		versionInfo = version;
	}

	/**
	 * Builds a body such as "Version: 1.2\nAndroid: 4.0\nPhone: X" from the version line,
	 * Build.VERSION.RELEASE and Build.MODEL.
	 */
	public final void onClick(View v) {
		String s = versionInfo;
		String stringbuilder = s + "\nAndroid: ";
		s = Build.VERSION.RELEASE;
		stringbuilder+=s + "\nPhone: ";
		s = Build.MODEL;
		stringbuilder+=s;
		Intent intent = new Intent("android.intent.action.SEND");
		// Limits the chooser to apps that handle email.
		intent.setType("message/rfc822");
		String as[] = new String[1];
		as[0] = "feedback@mail.example";
		intent.putExtra("android.intent.extra.EMAIL", as);
		s = (new StringBuilder(String.valueOf(activity.getString(R.string.app_name)))).append(" feedback").toString();
		intent.putExtra("android.intent.extra.SUBJECT", s);
		s = stringbuilder;
		intent.putExtra("android.intent.extra.TEXT", s);
		// The mail screen is dropped from the task when the task is reset from the launcher.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			s = (new StringBuilder(String.valueOf(activity.getString(R.string.app_name)))).append(" feedback").toString();
			intent = Intent.createChooser(intent, s);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugLog.logDebug((new StringBuilder("No email app found: ")).append(AndroidUtils.stackTraceToString(e)).toString());
		}
	}
}
