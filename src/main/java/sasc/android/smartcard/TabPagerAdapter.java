/*
 * Keeps action bar tabs and ViewPager pages in step. addTab appends to the tab list and the action
 * bar in the same order, so index i names both the tab and the page. Swiping a page selects the
 * matching tab through onPageSelected. Tapping a tab moves the pager through onTabSelected. The
 * adapter registers itself with the pager in its constructor, while the list is still empty, so
 * the pager starts with zero pages.
 */
package sasc.android.smartcard;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

final class TabPagerAdapter extends FragmentPagerAdapter
implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

	private final Context context;
	private final ActionBar actionBar;
	private final ViewPager pager;
	private final ArrayList<TabInfo> tabs = new ArrayList<>();

	public TabPagerAdapter(final SherlockFragmentActivity activity, final ViewPager pager) {
		super(activity.getSupportFragmentManager());
		context = activity;
		actionBar = activity.getSupportActionBar();
		this.pager = pager;
		// Both registrations happen here, so the caller should not set a different listener on
		// this pager afterwards.
		this.pager.setAdapter(this);
		this.pager.setOnPageChangeListener(this);
	}

	/**
	 * The caller creates the fragment; the adapter never builds one and always hands back this
	 * instance.
	 */
	public final void addTab(final ActionBar.Tab tab, final SherlockFragment frag) {
		final TabInfo info = new TabInfo(frag);
		tab.setTag(info);
		tab.setTabListener(this);
		tabs.add(info);
		actionBar.addTab(tab);
		// Tells the pager that the page count has grown by one.
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return tabs.size();
	}

	@Override
	public final Fragment getItem(final int position) {
		final TabInfo info = tabs.get(position);
		return info.fragment;
	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(final int position) {
		// A swipe to page i selects tab i, which holds because both lists were filled in the same
		// order.
		actionBar.setSelectedNavigationItem(position);
	};

	@Override
	public final void onPageScrollStateChanged(final int state) {
	}

	@Override
	public final void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		final Object tag = tab.getTag();
		// Matches by reference against the TabInfo stored as the tab's tag. Each TabInfo is new,
		// so at most one index matches even though the loop does not break.
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i) == tag) {
				pager.setCurrentItem(i);
			}
		}
	};

	@Override
	public final void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
	}

	@Override
	public final void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
	}
}
