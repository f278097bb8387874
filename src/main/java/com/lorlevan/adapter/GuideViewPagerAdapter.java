/*
 * Each page is a view taken from the held list. instantiateItem attaches the view to the pager and
 * returns it as the page key, and destroyItem detaches it again.
 */
package com.lorlevan.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages a list of ready-made views (guide pages, ad images). The list is held, not copied, so a
 * caller that refills it and calls notifyDataSetChanged gets the new pages.
 */
public class GuideViewPagerAdapter extends PagerAdapter {
	private List<View> mViews;

	public GuideViewPagerAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are the views themselves; instantiateItem returns the view as its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		// A view can have only one parent. The pager must therefore have removed this page through
		// destroyItem before the same view is added again.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// After a refill every page is made again.
		return POSITION_NONE;
	}
}
