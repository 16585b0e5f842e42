/*
 * Shows profile settings as five swipeable pages under a sliding tab strip, with a help image for
 * whichever page is on screen. onCreate applies the stored theme, fills a ViewPagerAdapter with
 * the five page views and attaches it to the ViewPager and tab strip. Each time a page becomes
 * selected, its view is cast to TabbedViewInterface and refreshed, and the first page is refreshed
 * once at start-up. The help action in the action bar opens a dialog whose image depends on the
 * runtime class of the current page's view.
 */
package com.garrevik.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.R;
import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.slidingtab.SlidingTabLayout;
import com.garrevik.android.view.ProfileCategorySettingView;
import com.garrevik.android.view.ProfileCustomFeedSettingView;
import com.garrevik.android.view.ProfileSourceSettingView;
import com.garrevik.android.view.ProfileTagSettingView;
import com.garrevik.android.view.ProfileWordFilteringSettingView;
import com.garrevik.android.view.TabbedViewInterface;

public class ProfileSettingActivity extends Activity {
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    /**
     * Holds the pages in the order they were added, so a pager position is also an index into this
     * adapter; showHelp depends on that to find the visible view.
     */
    private ViewPagerAdapter mViewPagerAdapter;

    /**
     * Set in onCreateOptionsMenu; the help item shows mImageViewHelp as its action view, so taps
     * reach that view's click listener and not onOptionsItemSelected.
     */
    private MenuItem mMenuItemHelp;
    private ImageView mImageViewHelp;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Choose theme
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to the dark theme when the key was never stored; the theme is set before
        // setContentView so the inflated layout picks it up.
        boolean darkTheme = sharedPreferences.getBoolean("pref_dark_theme", true);
        if(darkTheme)
            setTheme(R.style.CustomThemeHoloDarkDefault);
        else
            setTheme(R.style.CustomThemeHoloLightDefault);

        // Initiate actionbar
        if(getActionBar() != null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getString(R.string.profile_setting_actionbar_title));
        }

        // Initiate views
        setContentView(R.layout.activity_profile_setting);
        mSlidingTabLayout = findViewById(R.id.profile_setting_tab);
        mViewPager = findViewById(R.id.profile_setting_view_pager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((TabbedViewInterface) (((ViewPagerAdapter)mViewPager.getAdapter()).getView(position))).refresh();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Add view to adapter
        mViewPagerAdapter = new ViewPagerAdapter();
        // The order of these calls fixes the tab order and positions 0 to 4, from the category
        // page first to the custom feed page last.
        mViewPagerAdapter.addView(new ProfileCategorySettingView(this));
        mViewPagerAdapter.addView(new ProfileSourceSettingView(this));
        mViewPagerAdapter.addView(new ProfileTagSettingView(this));
        mViewPagerAdapter.addView(new ProfileWordFilteringSettingView(this));
        mViewPagerAdapter.addView(new ProfileCustomFeedSettingView(this));

        mViewPager.setAdapter(mViewPagerAdapter);
        // The tab strip is attached after the adapter is set so it can read the pages. The page
        // listener is not told about the page shown when the adapter is first set, so page 0 is
        // refreshed by hand right after this.
        mSlidingTabLayout.setViewPager(mViewPager, true);

        // Set first page as default
        ((TabbedViewInterface)(((ViewPagerAdapter)mViewPager.getAdapter()).getView(0))).refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_setting_activity_actions, menu);
        mMenuItemHelp = menu.findItem(R.id.action_help);

        mImageViewHelp = new ImageView(this);
        // setBackground only exists from API 16, so older devices use the deprecated
        // setBackgroundDrawable with the same drawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            mImageViewHelp.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_help));
        else
            mImageViewHelp.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_help));
        mMenuItemHelp.setActionView(mImageViewHelp);
        mImageViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just finishes this activity, returning to whatever activity started it rather
                // than to a declared parent.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, which finishes the activity, so the exit transition is suppressed.
        overridePendingTransition(0, 0); // Remove animation
    }

    private void showHelp(){
        ImageView imageView = new ImageView(this);
        imageView.setPadding(10, 10, 10, 10);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // getCurrentItem is used directly as the adapter index, which holds because the pager and
        // adapter share the same order.
        View currentView = mViewPagerAdapter.getView(mViewPager.getCurrentItem());
        // Classes are compared exactly, so a view whose class is a subclass of one of these
        // matches no branch and the dialog shows an empty image.
        if(currentView.getClass() == ProfileCategorySettingView.class){
            imageView.setImageResource(R.drawable.help_image_kategoriat);
        }
        else if(currentView.getClass() == ProfileSourceSettingView.class){
            imageView.setImageResource(R.drawable.help_image_lahteet);
        }
        else if(currentView.getClass() == ProfileTagSettingView.class){
            imageView.setImageResource(R.drawable.help_image_nousussa);
        }
        else if(currentView.getClass() == ProfileWordFilteringSettingView.class){
            imageView.setImageResource(R.drawable.help_image_sanasuodatus);
        }
        else if(currentView.getClass() == ProfileCustomFeedSettingView.class){
            imageView.setImageResource(R.drawable.help_image_rss);
        }

        // The dialog holds only the image; tapping the image dismisses it.
        final Dialog imageDialog = new Dialog(this);
        imageDialog.setTitle(getString(R.string.common_help));
        imageDialog.setContentView(imageView);
        imageDialog.show();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageDialog.dismiss();
            }
        });
    }
}
