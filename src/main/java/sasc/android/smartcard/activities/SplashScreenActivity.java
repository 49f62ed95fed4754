package sasc.android.smartcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.MainActivity;
import sasc.android.smartcard.R;

/**
 * An activity used to display a splashscreen during application startup
 */
public class SplashScreenActivity extends Activity {

	private Handler handler;

	/**
	 * Cancels the pending SplashRunnable so MainActivity does not open after the user has backed
	 * out.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(handler != null){
			DebugLog.logDebug("Splash onBackPressed. Removing callbacks");
			handler.removeCallbacksAndMessages(null);
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showSplash = settings.getBoolean("show_splashscreen", true);

		//show splashscreen but not if app is already running / being restarted
		if (showSplash && (MainActivity.getInstance() == null || MainActivity.getInstance().isExitRequested()) ) {

			// This must come before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.splashscreen);

			//Show the splash screen for 2 secs, then start the main activity and remove splash screen
			handler = new Handler();
			handler.postDelayed(new SplashRunnable(this), 2000);
		} else{
			// Skips the splash screen and removes this activity from the back stack.
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	/**
	 * Back from the background, the splash runs its two seconds again (onStop cancelled them).
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if(handler != null){
			handler.postDelayed(new SplashRunnable(this), 2000);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		DebugLog.logDebug("splash.onNewIntent() start intent: " + intent);
		super.onNewIntent(intent);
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
		// Cancels the pending SplashRunnable, so MainActivity does not open from the background.
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
		}
	}
}
