/*
 * Hosts the favorites tabs in a ViewPager and remembers which tab was open between visits. The
 * selected index is read from MainActivity.pendingCount when the view is created and written back
 * in onStop. pageChangeListener keeps currentTab in step with the pager. Each page selection sends
 * a state to IdentityTracker, and onResume re-sends the product tab's state when that tab is
 * current.
 */
package net.velnebex.passport.android.view.fragment.favorite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.util.IdentityTracker;
import app.model.analytics.AnalyticsParams;
import app.delivery.FavoriteTabAdapter;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

public class FavoriteFragment extends MujiBaseFragment {

	/** 表示項目 */
	public ViewPager viewPager;
	/** 選択されたタブ番号 */
	public int currentTab;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_favorite, container, false);
		viewPager = v.findViewById(R.id.favorite_viewpager);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The listener is added before the adapter and setCurrentItem, so selections made from
		// here on update currentTab.
		viewPager.addOnPageChangeListener(pageChangeListener);

		FavoriteTabAdapter adapter = new FavoriteTabAdapter(getChildFragmentManager(), getContext());
		viewPager.setAdapter(adapter);

		// The host must be MainActivity. pendingCount holds the tab index saved by onStop, and
		// passing false jumps to it without animation.
		currentTab = ((MainActivity) getActivity()).pendingCount;
		viewPager.setCurrentItem(currentTab, false);
	}

	@Override
	public void onResume() {
		// 商品タブ表示中はここで画面をトラッキングする
		if (currentTab == 0) {
			IdentityTracker tracker = new IdentityTracker(getContext());
			tracker.trackState(getActivity(),
					getString(R.string.page_name_favorite_product),
					new AnalyticsParams());

		}
		super.onResume();
	}

	@Override
	public void onPortraitReady() {
		hideActionBar();
		showLeftButton();
		setActionBarTitle(getString(R.string.favorite_title));
	}

	/**
	 * Stores the open tab in the activity, so the next onViewCreated reopens the same page.
	 */
	@Override
	public void onStop() {
		((MainActivity) getActivity()).pendingCount = currentTab;
		super.onStop();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int i) {

		}

		@Override
		public void onPageScrolled(int i, float v, int i1) {
		}

		@Override
		public void onPageSelected(int i) {
			// Indices 0, 1 and 2 map to the product, event and article page names. Any other index
			// updates currentTab but is not tracked.
			currentTab = i;

			if (i == 0) {
				IdentityTracker tracker = new IdentityTracker(getContext());
				tracker.trackState(getActivity(),
						getString(R.string.page_name_favorite_product),
						new AnalyticsParams());
			} else if (i == 1) {
				IdentityTracker tracker = new IdentityTracker(getContext());
				tracker.trackState(getActivity(),
						getString(R.string.page_name_favorite_events),
						new AnalyticsParams());
			} else if (i == 2) {
				IdentityTracker tracker = new IdentityTracker(getContext());
				tracker.trackState(getActivity(),
						getString(R.string.page_name_favorite_Article),
						new AnalyticsParams());
			}
		}
	};
}
