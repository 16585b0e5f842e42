package com.garrevik.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Swipe-to-refresh around a pager: the pull starts only when the page shown (the current view)
 * is one of the swipeable children and is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private Set<View> mSwipeableChildren = new HashSet<View>();
    private View mCurrentView;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(View... views) {
        for (View view : views) {
            mSwipeableChildren.add(view);
        }
    }

    public void setCurrentView(View view) {
        mCurrentView = view;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mCurrentView == null || !mSwipeableChildren.contains(mCurrentView)) {
            return true;
        }
        return mCurrentView.canScrollVertically(-1);
    }
}
