/*
 * Share-target listener that only logs the selection. Returning false leaves starting the chosen
 * share target to the provider.
 */
package sasc.android.smartcard;

import android.content.Intent;

import com.actionbarsherlock.widget.ShareActionProvider;

final class ShareTargetListener implements ShareActionProvider.OnShareTargetSelectedListener {

	final MainActivity activity;
	ShareTargetListener(final MainActivity activity){
		this.activity = activity;
	}

	@Override
	public final boolean onShareTargetSelected(final ShareActionProvider source, final Intent intent) {
		DebugLog.logDebug("onShareTargetSelected");
		return false;
	}
	
}
