package com.garrevik.android.ad;

import android.content.Context;
import android.view.MotionEvent;

import com.garrevik.android.activity.MainActivity;
import com.appnexus.opensdk.BannerAdView;

// Keeps the MainActivity's ViewPager from intercepting touches that land on the ad.
class ViewPagerAwareBannerAdView extends BannerAdView {

	public ViewPagerAwareBannerAdView(Context context) {
		super(context);
	}

	/**
	 * The request is sent on every intercept pass, so the pager keeps its hands off for the whole
	 * gesture. Assumes the view's context is a MainActivity; any other context fails the cast.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		((MainActivity) getContext()).getViewPager().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(ev);
	}
}
