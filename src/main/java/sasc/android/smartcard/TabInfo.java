/*
 * Pairs one tab with its fragment; TabPagerAdapter finds a tab's page by comparing tag identity.
 */
package sasc.android.smartcard;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

final class TabInfo {
	/**
	 * The same instance is returned by the pager adapter for this page.
	 */
	final SherlockFragment fragment;
	private final Bundle args;
	TabInfo(final SherlockFragment _fragment){
		fragment = _fragment;
		// Always null; nothing in this class reads it.
		args = null;
	}
}
