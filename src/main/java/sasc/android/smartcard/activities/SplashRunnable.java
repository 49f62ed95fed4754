/*
 * Posted with a delay by SplashScreenActivity. When run, it starts MainActivity, finishes the
 * splash screen and sets the transition animations.
 */
package sasc.android.smartcard.activities;

import android.content.Intent;

import sasc.android.smartcard.MainActivity;
import sasc.android.smartcard.R;

final class SplashRunnable implements Runnable {
	final SplashScreenActivity activity;

	SplashRunnable(SplashScreenActivity splashScreenActivity) {
		activity = splashScreenActivity;
	}

	public final void run() {
		Intent intent = new Intent(activity, MainActivity.class);
		activity.startActivity(intent);
		// Finishing here means Back from MainActivity does not return to the splash.
		activity.finish();
		activity.overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		activity.finish();
	}
}
