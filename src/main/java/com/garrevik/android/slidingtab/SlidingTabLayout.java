/*
 * InternalViewPagerListener is the pager's only link to the strip. Each scroll event moves
 * TabStrip's bar and the scroll position, and each selection updates the tabs' selected flags;
 * every event is then passed on to the outside listener. TabStrip keeps the position and fraction
 * it was last given and draws from them. scrollToTab reads child positions and widths, which exist
 * only after layout. mScrollState records whether a drag is under way, so a selection jumps
 * straight to its tab only when it happened without one.
 */
package com.garrevik.android.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Scrollable strip of tab titles above a ViewPager, with a bar under the selected tab. Tapping a
 * tab selects its page. setViewPager rebuilds the tabs from the pager's adapter, so it is called
 * again after pages are added or removed; the listener set with setOnPageChangeListener stays.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * This padding, in dp, applies on all four sides of each tab and is turned into pixels by
     * dp().
     */
    private static final int TAB_PADDING_DP = 16;
    /**
     * The size is in sp, so it follows the user's font scale.
     */
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_HEIGHT_DP = 3;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private final InternalViewPagerListener mInternalListener = new InternalViewPagerListener();
    /**
     * This holds the last state given to onPageScrollStateChanged. It starts idle, so a selection
     * made before any drag jumps straight to its tab.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // This stretches the strip to the view's width when the tabs are narrower, which lets
        // evenly weighted tabs fill it.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Told of the pager's page changes after the strip itself.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        setViewPager(viewPager, false);
    }

    /**
     * @param distributeEvenly share the strip's width equally between the tabs instead of
     *                         giving each tab the width of its title
     */
    public void setViewPager(ViewPager viewPager, boolean distributeEvenly) {
        // Detach from the old pager first, so it no longer drives a strip that now follows another
        // pager.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        // The old tabs are removed even when the new pager is null, which leaves an empty strip.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(mInternalListener);
        populateTabStrip(distributeEvenly);
    }

    private void populateTabStrip(boolean distributeEvenly) {
        // With no adapter the strip stays empty, and setViewPager must be called again once one is
        // set.
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int current = mViewPager.getCurrentItem();

        // There is one tab per page, in page order, so a tab's child index equals its page index;
        // scrollToTab, onPageSelected and TabStrip all rely on that.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(getContext());
            tab.setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                // Width 0 with weight 1 gives every tab an equal share of the strip, whatever the
                // length of its title.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only moves the pager, and the pager's onPageSelected then updates the
                    // tabs and the bar.
                    mViewPager.setCurrentItem(position);
                }
            });
            tab.setSelected(i == current);
            mTabStrip.addView(tab);
        }
        // This puts the bar under the current page before any scroll event arrives.
        mTabStrip.onPageScrolled(current, 0f);

        // The scroll is posted because tab positions stay zero until layout runs. The pager is
        // checked again because setViewPager(null) may run in between.
        post(new Runnable() {
            @Override
            public void run() {
                if (mViewPager != null) {
                    scrollToTab(mViewPager.getCurrentItem(), 0);
                }
            }
        });
    }

    private TextView createTabView(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);

        TypedValue outValue = new TypedValue();
        // Tabs get the theme's touch feedback when the theme defines it; otherwise they keep no
        // background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            tab.setBackgroundResource(outValue.resourceId);
        }

        int padding = dp(TAB_PADDING_DP);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    private int dp(int value) {
        // The result is truncated: 16 dp at density 1.5 gives 24 px, and 3 dp gives 4.5, cut to 4.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Scrolls so that the tab (moved on by positionOffset of its width) sits a little in from
     * the left edge, with part of the previous tab still showing.
     */
    private void scrollToTab(int tabIndex, float positionOffset) {
        // Positions with no tab are ignored, for example pager events that arrive before the strip
        // is filled.
        if (tabIndex < 0 || tabIndex >= mTabStrip.getChildCount()) {
            return;
        }
        View tab = mTabStrip.getChildAt(tabIndex);
        // Example: a tab whose left edge is at 300 px and which is 200 px wide, at offset 0.5,
        // gives 400 px, before the 24 dp below is taken off.
        int targetScrollX = tab.getLeft() + (int) (positionOffset * tab.getWidth());
        // Only the first tab at rest scrolls flush to its left edge; every other target keeps 24
        // dp of the tab before it in view.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= dp(24);
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // This runs on every frame of a drag, so the bar and the scroll position follow the
            // finger.
            mTabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The state is stored before it is forwarded, so onPageSelected can tell a drag from a
            // direct jump.
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled is already moving the bar, and jumping here
            // would make it skip ahead.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Selected without a drag (a tab tap or setCurrentItem): move straight there.
                mTabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(position == i);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The row of tabs; draws the bar under the selected tab, sliding it while the pager scrolls.
     */
    private class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so drawing must be turned on for the bar to
            // appear.
            setWillNotDraw(false);
        }

        void onPageScrolled(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // This covers a position beyond the tabs, such as one set before the strip is filled.
            if (mSelectedPosition < 0 || mSelectedPosition >= getChildCount()) {
                return;
            }
            TextView selected = (TextView) getChildAt(mSelectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();

            // The last tab has no tab after it, so its bar stays in place even when an offset
            // arrives.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                // The edges blend linearly toward the next tab: at offset 0.25, with left at 0 and
                // the next tab's left at 200, the result is 50.
                left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
            }

            // The bar takes the selected tab's current text colour, so it follows whatever colour
            // the selected state gives that text.
            mIndicatorPaint.setColor(selected.getCurrentTextColor());
            int height = getHeight();
            // The bar is INDICATOR_HEIGHT_DP tall and sits flush with the strip's bottom edge.
            canvas.drawRect(left, height - dp(INDICATOR_HEIGHT_DP), right, height, mIndicatorPaint);
        }
    }
}
