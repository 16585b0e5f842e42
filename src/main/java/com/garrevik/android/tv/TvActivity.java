/*
 * Shows a tabbed TV guide: a ViewPager with three fixed listing pages followed by one page per
 * channel, sliding tabs above it, and a ticker banner. Theme and content size come from
 * preferences and are applied before the layout is inflated. Those preference values are kept so
 * that onResume can recreate the activity when settings change. Channel pages come from
 * TvChannels, which fetches asynchronously and calls back into updateChannels. Every page is
 * treated as a TabbedViewInterface, and their updating state drives a rotating refresh icon in the
 * action bar that spins only while at least one page is updating.
 */
package com.garrevik.android.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.activity.SettingsActivity;
import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.model.Ticker;
import com.garrevik.android.slidingtab.SlidingTabLayout;
import com.garrevik.android.ticker.TickerLayout;
import com.garrevik.android.ticker.TickerLoadingCallbacks;
import com.garrevik.android.ticker.TickerManager;
import com.garrevik.android.view.TabbedViewInterface;

import java.util.ArrayList;

public class TvActivity extends Activity {

    private Context mContext;
    private ViewPager mViewPager;
    private ViewPagerAdapter mTvPagerAdapter;
    private SlidingTabLayout mSlidingTabLayout;

    private TvChannels mTvChannels;

    private Menu mActionbarMenu;
    private ImageView mImageViewRefreshAnimation;
    private Animation mImageViewRefreshAnimationRotation;
    /**
     * Keeps startRefreshAnimation from restarting an animation that is already running.
     */
    private boolean mRefreshAnimationRunning;

    /**
     * These four preference values are taken once at creation and compared again in onResume to
     * detect changed settings.
     */
    private boolean mPrefDarkTheme;
    private String mPrefContentSize;
    private String mPrefTabs;
    private boolean mPrefShowPaidChannels;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        mPrefDarkTheme = preferences.getBoolean("pref_dark_theme", true);
        mPrefContentSize = preferences.getString("pref_content_size", "default");
        mPrefTabs = preferences.getString("pref_tv_channels", Constants.PREFERENCE_TV_CHANNELS_DEFAULT);
        mPrefShowPaidChannels = preferences.getBoolean("pref_show_paid_channels", false);

        // setTheme must come before setContentView, or the inflated views keep the default theme.
        // For example, dark theme with size "big" selects CustomThemeHoloDarkBig, and any size
        // other than "small" or "big" gets the Default variant.
        if (mPrefDarkTheme) {
            if (mPrefContentSize.equals("small")) {
                setTheme(R.style.CustomThemeHoloDarkSmall);
            } else if (mPrefContentSize.equals("big")) {
                setTheme(R.style.CustomThemeHoloDarkBig);
            } else {
                setTheme(R.style.CustomThemeHoloDarkDefault);
            }
        } else {
            if (mPrefContentSize.equals("small")) {
                setTheme(R.style.CustomThemeHoloLightSmall);
            } else if (mPrefContentSize.equals("big")) {
                setTheme(R.style.CustomThemeHoloLightBig);
            } else {
                setTheme(R.style.CustomThemeHoloLightDefault);
            }
        }

        setContentView(R.layout.activity_tv);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("TV-opas");

        mTvPagerAdapter = new ViewPagerAdapter();

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(mTvPagerAdapter);

        // Add static tabs (not channels)
        String title = "Urheilu";
        // Fixed pages are added first, so channel pages always follow them in the pager.
        TvView tvViewSports = new TvView(this, title, false, "sports");
        mTvPagerAdapter.addView(tvViewSports);

        title = "Elokuvat";
        TvView tvViewMovies = new TvView(this, title, false, "movies");
        mTvPagerAdapter.addView(tvViewMovies);

        title = "Nyt";
        // This page is added third, so index 2 in the following setCurrentItem call points at it.
        TvNowView tvViewNow = new TvNowView(this, title, false, "now");
        mTvPagerAdapter.addView(tvViewNow);
        // Select the "Now" tab
        mViewPager.setCurrentItem(2, true);


        // The TvChannels constructor only enqueues the request, so at this point the list holds
        // only what that class filled synchronously. Channels fetched later are added through
        // updateChannels.
        mTvChannels = new TvChannels(this);
        ArrayList<TvChannel> channels = mTvChannels.getChannels();

        if (channels.size() > 0) {
            TvView tvView;
            for (TvChannel channel : channels) {
                tvView = new TvView(mContext, channel.name, true, Integer.valueOf(channel.id));
                mTvPagerAdapter.addView(tvView);
            }
        }

        // The pager reads its page count only after this notification, so it must follow all
        // addView calls.
        mTvPagerAdapter.notifyDataSetChanged();

        // Connect ViewPager with tabs
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        // Bound after the adapter is populated, so the tab strip gets a tab for each page added so
        // far.
        mSlidingTabLayout.setViewPager(mViewPager);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is attached to the refresh menu item as its action
        // view later.
        mImageViewRefreshAnimation = (ImageView) inflater.inflate(R.layout.actionbar_refresh, null);
        mImageViewRefreshAnimationRotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
        // INFINITE keeps the icon spinning until stopRefreshAnimation clears it.
        mImageViewRefreshAnimationRotation.setRepeatCount(Animation.INFINITE);
        mRefreshAnimationRunning = false;

        // Runs in parallel with the channel fetch, and the banner stays hidden if loading fails.
        loadTickerBox();

    } // onCreate


    /**
     * Called by TvChannels once channels arrive. Each channel is appended as a new page after the
     * existing ones, then the tabs are rebound so the strip covers the new pages too.
     */
    public void updateChannels() {

        TvView tvView;
        ArrayList<TvChannel> channels = mTvChannels.getChannels();

        if (channels.size() > 0) {
            for (TvChannel channel : channels) {
                tvView = new TvView(mContext, channel.name, false, Integer.valueOf(channel.id));
                mTvPagerAdapter.addView(tvView);
            }
        }

        mTvPagerAdapter.notifyDataSetChanged();

        // Connect ViewPager with tabs
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);

    } // updateChannels


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mActionbarMenu = menu;
        getMenuInflater().inflate(R.menu.tv_activity_actions, menu);
        // The menu did not exist during onCreate, so pages already updating can only start the
        // spinner here.
        startRefreshAnimation();
        return true;
    }


    @Override
    protected void onResume() {

        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean prefDarkTheme = preferences.getBoolean("pref_dark_theme", true);
        String prefContentSize = preferences.getString("pref_content_size", "default");
        String prefTVChannels = preferences.getString("pref_tv_channels", Constants.PREFERENCE_TV_CHANNELS_DEFAULT);
        boolean prefShowPaidChannels = preferences.getBoolean("pref_show_paid_channels", false);

        // Any difference from the values taken at creation restarts the activity, so the theme and
        // the channel set are rebuilt. The channel string is compared with equalsWithNulls because
        // the stored value may be null.
        if (mPrefDarkTheme != prefDarkTheme || !mPrefContentSize.equals(prefContentSize) ||
                !Garrevik.equalsWithNulls(mPrefTabs, prefTVChannels) || mPrefShowPaidChannels != prefShowPaidChannels) {

            mPrefDarkTheme = prefDarkTheme;
            mPrefContentSize = prefContentSize;
            mPrefTabs = prefTVChannels;
            mPrefShowPaidChannels = prefShowPaidChannels;

            finish();
            startActivity(new Intent(TvActivity.this, getClass()));
        }

    } // onResume


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;

        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;

        } else if (id == R.id.action_refresh) {

            // Assumes every page in the adapter implements TabbedViewInterface. Only the page
            // currently shown is refreshed.
            TabbedViewInterface tv = (TabbedViewInterface) mTvPagerAdapter.getView(mViewPager.getCurrentItem());
            tv.refresh();
            startRefreshAnimation();
            return true;
        }

        return super.onOptionsItemSelected(item);

    } // onOptionsItemSelected


    /**
     * Switches the spinner to match whether any page is still updating.
     */
    public void viewUpdateStatusChanged() {
        if (isUpdatingViews()) {
            startRefreshAnimation();
        } else {
            stopRefreshAnimation();
        }
    }


    /**
     * Returns true as soon as one page reports that it is updating, and false for an adapter with
     * no pages.
     */
    private boolean isUpdatingViews() {

        for (View v : mTvPagerAdapter.getViews()) {

            TabbedViewInterface p = (TabbedViewInterface) v;

            if (p.isUpdating()) {
                return true;
            }
        }

        return false;
    }


    private void startRefreshAnimation() {
        // Starts only when the menu exists, some page is updating and no animation is already
        // running. This keeps the action view from being replaced mid-spin.
        if (mActionbarMenu != null && isUpdatingViews() && !mRefreshAnimationRunning) {
            MenuItem refreshItem = mActionbarMenu.findItem(R.id.action_refresh);
            mImageViewRefreshAnimation.startAnimation(mImageViewRefreshAnimationRotation);
            refreshItem.setActionView(mImageViewRefreshAnimation);
            mRefreshAnimationRunning = true;
        }
    }


    private void stopRefreshAnimation() {
        // Without a menu there is no action view to clear, and the flag is left as it is.
        if (mActionbarMenu == null) {
            return;
        }
        MenuItem refreshItem = mActionbarMenu.findItem(R.id.action_refresh);
        if (refreshItem.getActionView() != null) {
            refreshItem.getActionView().clearAnimation();
            // Removing the action view shows the plain refresh icon again.
            refreshItem.setActionView(null);
        }
        mRefreshAnimationRunning = false;
    }


    private void loadTickerBox() {

        // Captured by the callbacks below, so the banner is shown or hidden when the asynchronous
        // load finishes.
        TickerLayout tickerLayout = findViewById(R.id.tickerBoxLayout);

        TickerManager.getInstance().loadTicker(new TickerLoadingCallbacks() {
            @Override
            public void onSuccess(Ticker ticker) {
                tickerLayout.show(ticker);
            }

            @Override
            public void onFailure() {
                tickerLayout.hide();
            }
        });
    }
}
