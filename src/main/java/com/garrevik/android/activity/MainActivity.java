/*
 * Runs the app's main news screen: a ViewPager of news tabs with a sliding tab strip, a navigation
 * drawer, pull-to-refresh, search, and a ticker box. onCreate reads theme, content-size and
 * profile preferences, restores the reading list and the per-item maps from JSON in the default
 * SharedPreferences, and then adds the tabs in a fixed order. Other views call public methods here
 * to open category or tag tabs, add, remove or move tabs, and record item actions; each change to
 * a list or map is written straight back to SharedPreferences as JSON. onResume compares the
 * stored preference snapshot with current values and either restarts the activity or refreshes the
 * tabs. The action-bar refresh spinner depends on the saved menu and on whether any tab or the
 * search view is still updating.
 */
package com.garrevik.android.activity;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.MultiSwipeRefreshLayout;
import com.garrevik.android.R;
import com.garrevik.android.adapter.NewsItemAdapter;
import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.alma.AlmaDMP;
import com.garrevik.android.alma.IAB;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.NewsItem;
import com.garrevik.android.model.Tag;
import com.garrevik.android.model.Ticker;
import com.garrevik.android.slidingtab.SlidingTabLayout;
import com.garrevik.android.ticker.TickerLayout;
import com.garrevik.android.ticker.TickerLoadingCallbacks;
import com.garrevik.android.ticker.TickerManager;
import com.garrevik.android.tv.TvActivity;
import com.garrevik.android.util.CategoryManager;
import com.garrevik.android.util.TagManagerUtils;
import com.garrevik.android.view.NewsCategoryView;
import com.garrevik.android.view.NewsItemView;
import com.garrevik.android.view.NewsTagView;
import com.garrevik.android.view.TabbedViewInterface;
import com.garrevik.android.view.TutorialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Keeps the tab list and the restored per-item state in fields, so the public methods all work on
 * the same pager adapter and in-memory lists.
 */
public class MainActivity extends MainBaseActivity {
    /**
     * Bundle key for the first visible list position of the current tab; only a NewsItemView tab
     * stores or restores it.
     */
    private static final String INSTANCE_STATE_LAST_POS = "INSTANCE_STATE_LAST_POS";
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private Menu mActionbarMenu;
    private ViewPagerAdapter mNewsPagerAdapter;
    /**
     * The tab opened by viewCategory at index 1. A later call removes it and puts its replacement
     * there, so there is at most one such tab.
     */
    private NewsItemView mCategoryView = null;
    /**
     * The tab opened by viewTag, placed just before the last tab. Each new tag replaces the
     * previous one.
     */
    private NewsItemView mTagView = null;
    /**
     * Created on the first accepted query and added to search_content, outside the pager. After
     * that it is reused for every search.
     */
    private NewsItemView mSearchView = null;
    /**
     * Query of the last search that ran. search() skips a query equal to this one, and collapsing
     * the search item sets it back to null so the same text can run again.
     */
    private String mLastSearch = null;
    private ImageView mImageViewRefreshAnimation;
    private Animation mImageViewRefreshAnimationRotation;
    /**
     * True while the spinning refresh view is attached to the refresh menu item. It stops
     * startRefreshAnimation from restarting an animation that is already running.
     */
    private boolean mRefreshAnimationRunning;
    /**
     * Saved reading list, in insertion order and capped at 50 by addItemToReadingList. It is
     * stored under the key "mReadingList".
     */
    private ArrayList<NewsItem> mReadingList;
    private ArrayList<Category> mCategoryTabs;
    /**
     * Maps an item id string to the time of the action. The has* methods only test the value for
     * null, so they work whatever value type a map parsed from stored JSON holds.
     */
    private Map<String, Date> mReadItems;
    private Map<String, Date> mVotedItems;
    private Map<String, Date> mReportedBrokenLinkItems;
    private Map<String, Date> mReportedSpamItems;
    private Map<String, Date> mReportedPaywallItems;

    /**
     * Preference snapshot taken in onCreate. onResume compares it with current values to decide
     * whether to restart the activity or refresh the tabs.
     */
    private boolean mPrefDarkTheme;
    private String mPrefContentSize;
    private boolean mPrefMyProfile;
    private String mPrefMyProfileName;
    private boolean mPrefReadymadeProfile;
    private String mPrefReadymadeProfileName;
    /**
     * Set from the personal profile name when that profile is on, otherwise from the ready-made
     * profile name. It stays empty when neither is on.
     */
    private String profileName = "";
    /**
     * Same object as this. Anonymous inner classes use it as the Context and MainActivity
     * argument.
     */
    private MainActivity mThis;

    // Access-ordered map that drops its eldest entry once it grows past the capacity
    static class ItemsCache<K, V> extends LinkedHashMap<K, V> {
        /**
         * Largest number of entries kept. The put that makes the size exceed it drops the eldest
         * entry.
         */
        int capacity;
        /**
         * Initial capacity cap + 1 with load factor 1.1, with access order on. Both get and put
         * move a key to the end, so the eldest entry is the least recently used. With cap 100,
         * adding a 101st key evicts the key touched longest ago.
         */
        public ItemsCache(int cap) {
            super(cap + 1, 1.1f, true);
            this.capacity = cap;
        }
        /**
         * LinkedHashMap calls this after every insertion. With capacity 100, the put that brings
         * the size to 101 returns true, and the size falls back to 100.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > capacity;
        }
    }

    /**
     * Preferences are read before setContentView because the theme picked from them must be set
     * before any view is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("*** onCreate");
        mThis = this;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        mPrefDarkTheme = sharedPreferences.getBoolean("pref_dark_theme", true);
        mPrefContentSize = sharedPreferences.getString("pref_content_size", "default");
        mPrefMyProfile = sharedPreferences.getBoolean("pref_my_profile", false);
        mPrefMyProfileName = sharedPreferences.getString("pref_my_profile_name", Constants.PREFERENCE_MY_PROFILE_NAME_DEFAULT);
        mPrefReadymadeProfile = sharedPreferences.getBoolean("pref_readymade_profile", false);
        mPrefReadymadeProfileName = sharedPreferences.getString("pref_readymade_profile_name", Constants.PREFERENCE_READYMADE_PROFILE_NAME_DEFAULT);

        // If user has selected a dark theme, use a dark theme
        if (mPrefDarkTheme) {
            // Any content size other than "small" or "big", including the "default" fallback,
            // takes the default-size style.
            if (mPrefContentSize.equals("small")) {
                setTheme(R.style.CustomThemeHoloDarkSmall);
            }
            else if (mPrefContentSize.equals("big")) {
                setTheme(R.style.CustomThemeHoloDarkBig);
            }
            else {
                setTheme(R.style.CustomThemeHoloDarkDefault);
            }
        }
        else {
            if (mPrefContentSize.equals("small")) {
                setTheme(R.style.CustomThemeHoloLightSmall);
            }
            else if (mPrefContentSize.equals("big")) {
                setTheme(R.style.CustomThemeHoloLightBig);
            }
            else {
                setTheme(R.style.CustomThemeHoloLightDefault);
            }
        }

        // set profile name
        if (mPrefMyProfile) {
            // The personal profile is checked first, so it wins when both profile options are on.
            this.profileName = mPrefMyProfileName;
        }
        else if (mPrefReadymadeProfile) {
            this.profileName = mPrefReadymadeProfileName;
        }

        // restore preferences
        Gson gson = new Gson();
        // TypeToken gives Gson the element type, so the list holds NewsItem objects. If parsing
        // yields null, an empty list is used instead.
        mReadingList = gson.fromJson(sharedPreferences.getString("mReadingList", ""), new TypeToken<List<NewsItem>>(){}.getType());
        if (mReadingList == null) {
            mReadingList = new ArrayList<>();
        }
        gson = new Gson();
        // Parsed with the raw Map.class, so Gson builds its own map type rather than an
        // ItemsCache. The 100-entry limit applies only when a fresh ItemsCache is created below.
        mReadItems = gson.fromJson(sharedPreferences.getString("mReadItems", ""), Map.class);
        if (mReadItems == null) {
            mReadItems = new ItemsCache<>(100);
        }
        mVotedItems = gson.fromJson(sharedPreferences.getString("mVotedItems", ""), Map.class);
        if (mVotedItems == null) {
            mVotedItems = new ItemsCache<>(100);
        }
        mReportedBrokenLinkItems = gson.fromJson(sharedPreferences.getString("mReportedBrokenLinkItems", ""), Map.class);
        if (mReportedBrokenLinkItems == null) {
            mReportedBrokenLinkItems = new ItemsCache<>(100);
        }
        mReportedSpamItems = gson.fromJson(sharedPreferences.getString("mReportedSpamItems", ""), Map.class);
        if (mReportedSpamItems == null) {
            mReportedSpamItems = new ItemsCache<>(100);
        }
        mReportedPaywallItems = gson.fromJson(sharedPreferences.getString("mReportedPaywallItems", ""), Map.class);
        if (mReportedPaywallItems == null) {
            mReportedPaywallItems = new ItemsCache<>(100);
        }

        // The layout must be inflated before setActionBar and the findViewById calls below look up
        // the drawer, pager and tab views.
        setContentView(R.layout.activity_main);

        setActionBar();

        // The adapter starts empty. Tabs are appended below, and their index decides their place
        // in the pager and the tab strip.
        mNewsPagerAdapter = new ViewPagerAdapter();
        mViewPager = findViewById(R.id.main_viewpager);
        mViewPager.setAdapter(mNewsPagerAdapter);
        // On every page change, the new index and title are sent to in-app receivers through
        // LocalBroadcastManager.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Intent i = new Intent("com.garrevik.android.BROADCAST_INTENT_VIEW_PAGER");
                i.putExtra("com.garrevik.android.BROADCAST_EXTRA_CURRENT_PAGE", position);
                i.putExtra("com.garrevik.android.BROADCAST_EXTRA_CURRENT_PAGE_TITLE", mNewsPagerAdapter.getPageTitle(position));
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        // The spinner colour follows the theme: green on the dark theme, blue on the light one.
        if (mPrefDarkTheme) {
            mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_light);
        }
        else {
            mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright);
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The swipe spinner is hidden right away. Progress is shown by the action-bar
                // animation that refreshCurrentView starts.
                refreshCurrentView();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it is later set as the action view of the refresh menu
        // item.
        mImageViewRefreshAnimation = (ImageView) inflater.inflate(R.layout.actionbar_refresh, null);
        mImageViewRefreshAnimationRotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
        // Repeats until stopRefreshAnimation clears it.
        mImageViewRefreshAnimationRotation.setRepeatCount(Animation.INFINITE);
        mRefreshAnimationRunning = false;

        /**
         * Create the tabs: categories, reading list (if not empty), featured, new, popular, most voted,
         * my list (if enabled), the saved category tabs and finally the tag tab.
         */
        NewsCategoryView newsFront = new NewsCategoryView(this, true);
        // Index 0 is always the category browser. The tab-strip listener reports this index with a
        // fixed name, and viewCategory inserts at index 1 right after it.
        mNewsPagerAdapter.addView(newsFront);

        // The reading-list tab exists only when the list has items, and it sits at index 1. When
        // it is absent, every later tab moves down by one.
        if (mReadingList != null && mReadingList.size() > 0) {
            NewsItemView readingView = new NewsItemView(MainActivity.this, getString(R.string.view_title_readinglist), false);
            readingView.readingList();
            mNewsPagerAdapter.addView(readingView);
            // Each list tab is registered as a swipeable child so pull-to-refresh works on it.
            mSwipeRefreshLayout.setSwipeableChildren(readingView);
        }

        NewsItemView featuredView = new NewsItemView(MainActivity.this, getString(R.string.view_title_featured), true);
        featuredView.featured();
        mNewsPagerAdapter.addView(featuredView);
        mSwipeRefreshLayout.setSwipeableChildren(featuredView);

        NewsItemView latestView = new NewsItemView(MainActivity.this, getString(R.string.view_title_new), true);
        latestView.latest();
        mNewsPagerAdapter.addView(latestView);
        mSwipeRefreshLayout.setSwipeableChildren(latestView);
        // The "new" tab is the first refresh target. The favourite-tab selection below can change
        // it.
        mSwipeRefreshLayout.setCurrentView(latestView);

        NewsItemView popularView = new NewsItemView(MainActivity.this, getString(R.string.view_title_popular), true);
        popularView.specialView(getString(R.string.category_name_popular));
        mNewsPagerAdapter.addView(popularView);
        mSwipeRefreshLayout.setSwipeableChildren(popularView);

        NewsItemView mostVotedView = new NewsItemView(MainActivity.this, getString(R.string.view_title_mostvoted), true);
        mostVotedView.specialView(getString(R.string.category_name_mostvoted));
        mNewsPagerAdapter.addView(mostVotedView);
        mSwipeRefreshLayout.setSwipeableChildren(mostVotedView);

        // The personal list goes right after the most-voted tab, the same place addMyList inserts
        // it at runtime.
        if (mPrefMyProfile) {
            NewsItemView myListView = new NewsItemView(this, getString(R.string.view_title_my_list), true);
            myListView.specialView(getString(R.string.category_name_my_list));
            mNewsPagerAdapter.addView(myListView);
            mSwipeRefreshLayout.setSwipeableChildren(myListView);
        }

        gson = new Gson();
        // The default from Constants is used when no tabs were saved, for example after
        // removeAllCategoryTabList deletes the key.
        mCategoryTabs = gson.fromJson(sharedPreferences.getString("mCategoryTabs", Constants.SAVED_CATEGORY_TABS_DEFAULT),
                new TypeToken<List<Category>>(){}.getType());
        if (mCategoryTabs == null) {
            mCategoryTabs = new ArrayList<>();
        }
        // Saved category tabs are added in their stored order, after the fixed tabs.
        for (Iterator<Category> i = mCategoryTabs.iterator(); i.hasNext();) {
            Category category = i.next();

            NewsItemView categoryTabView = new NewsItemView(MainActivity.this, category.getProperName(), true);
            categoryTabView.category(category);
            mNewsPagerAdapter.addView(categoryTabView);
            mSwipeRefreshLayout.setSwipeableChildren(categoryTabView);
        }

        // The tag tab is always added last. addCategory and viewTag insert at count - 1 on the
        // assumption that it stays last.
        NewsTagView addTag = new NewsTagView(MainActivity.this, true);
        mNewsPagerAdapter.addView(addTag);

        // Notifies once, after all tabs have been added.
        mNewsPagerAdapter.notifyDataSetChanged();
        // Set swipe to not get in the way of views' scroll
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            // A horizontal move disables pull-to-refresh so paging can't start a refresh.
            // Releasing or cancelling the touch turns it back on. Returning false leaves the event
            // to the pager.
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mSwipeRefreshLayout.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mSwipeRefreshLayout.setEnabled(false);
                        break;
                }
                return false;
            }
        });

        // Saved index of the favourite tab, used as the start page.
        int currentItem = sharedPreferences.getInt("pref_favorite_category", Constants.PREFERENCE_FAVORITE_CATEGORY_DEFAULT);

        // Open the favourite tab if it exists, otherwise the second tab
        if (currentItem < mNewsPagerAdapter.getCount()) {
            // An index beyond the tab count falls back to tab 1. For example, a favourite of 8
            // with 7 tabs opens tab 1.
            mViewPager.setCurrentItem(currentItem);
            mSwipeRefreshLayout.setCurrentView(mNewsPagerAdapter.getView(currentItem));
            sendPushOpenCategoryEvent(currentItem);
        }
        else {
            mViewPager.setCurrentItem(1, true);
            sendPushOpenCategoryEvent(1);
        }

        // Add tabbed list titles
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        // Connects the tab strip to the pager. Page selections coming from the strip then retarget
        // the refresh spinner and report the page.
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // set refresh progress arrow to corrected view
                mSwipeRefreshLayout.setCurrentView(mNewsPagerAdapter.getView(position));
                // Tab 0 is the category browser. It is reported under the fixed name "Kategoriat"
                // rather than through sendPushOpenCategoryEvent.
                if (0 == position) {
                    TagManagerUtils.pushOpenCategoryEvent(mThis, "Kategoriat", "", "");
                    /**
                     * Report current view to ALMA as NewsCategory view.
                     */
                    setPageTracker(AlmaDMP.getInstance().trackPageView(MainActivity.this, "NewsCategory", "Kategoriat"));

                } else {
                    sendPushOpenCategoryEvent(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The ticker box is shown with the loaded ticker, or hidden if loading fails.
        loadTickerBox();

        // The tutorial appears on every launch until the "pref_has_tutorial_done" flag is true.
        boolean hasDoneTutorial = sharedPreferences.getBoolean("pref_has_tutorial_done", false);
        if (!hasDoneTutorial) {
            TutorialDialog tutorialDialog = new TutorialDialog(this);
            tutorialDialog.show();
        }

        // These two helpers are inherited from MainBaseActivity.
        updateLaunchDateAndCount();
        showReviewPopupIfNecessary();
    }

    /**
     * Only a NewsItemView tab saves its first visible position. Other tab types store nothing.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View currentView = mNewsPagerAdapter.getView(mViewPager.getCurrentItem());
        if (currentView instanceof NewsItemView) {
            int firstVisiblePos = ((NewsItemView)currentView).getFirstVisiblePosition();
            outState.putInt(INSTANCE_STATE_LAST_POS, firstVisiblePos);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        View currentView = mNewsPagerAdapter.getView(mViewPager.getCurrentItem());
        if (currentView instanceof NewsItemView) {
            // -1 marks that no position was saved, so the view is left as it is.
            int lastPos = savedInstanceState.getInt(INSTANCE_STATE_LAST_POS, -1);
            if (lastPos != -1) {
                ((NewsItemView)currentView).setSavedPos(lastPos);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Timber.d("*** onNewIntent");
        // Replaces the activity's intent. getIntent then returns the latest one, including in the
        // restart onResume does for a theme change.
        setIntent(intent);
    }

    /**
     * Shows or hides the ticker layout depending on which TickerManager callback runs.
     */
    private void loadTickerBox() {
        final TickerLayout tickerLayout = findViewById(R.id.tickerBoxLayout);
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

    /**
     * Sends the tag-manager event and the ALMA page view for the tab at position. A position at or
     * past the tab count does nothing.
     */
    private void sendPushOpenCategoryEvent(int position) {
        ArrayList<View> viewsInTabbedView;
        viewsInTabbedView = mNewsPagerAdapter.getViews();
        if (viewsInTabbedView.size() > position) {
            View itemView = viewsInTabbedView.get(position);

            if (itemView instanceof NewsItemView) {
                // A tab is reported by its category if it has one, otherwise by its tag, otherwise
                // by its title.
                Category c = ((NewsItemView) itemView).getCategory();
                String tag = ((NewsItemView) itemView).getTag();
                if (c != null) {
                    Category parent = CategoryManager.getInstance().findParentCategory(c);
                    // A top-level category is sent with an empty parent name.
                    String parentCategory = parent == null ? "" : parent.getProperName();
                    TagManagerUtils.pushOpenCategoryEvent(mThis, c.getProperName(), parentCategory, "");
                    /**
                     * Report category to ALMA as NewsCategory with its parent category names.
                     */
                    setPageTracker(AlmaDMP.getInstance().
                            trackPageView(mThis, "NewsCategory",
                                    CategoryManager.getInstance().
                                            getParentCategoryNames(c), null));
                } else if (tag != null) {
                    // The tag-tab title is lowercased and then its first letter is capitalised.
                    // For example, "MY TAGS" becomes "My tags".
                    String tagCategory = MainActivity.this.getString(R.string.profile_setting_tag_tab_title).toLowerCase();
                    tagCategory = tagCategory.substring(0, 1).toUpperCase() + tagCategory.substring(1);
                    TagManagerUtils.pushOpenCategoryEvent(mThis, tagCategory, "", tag);
                    /**
                     * Report category to ALMA as NewsCategory with the selected tag.
                     */
                    setPageTracker(AlmaDMP.getInstance().
                            trackPageView(mThis, "NewsCategory",
                                    tagCategory, tag));
                } else {
                    String cat = ((NewsItemView) itemView).getTitle();
                    TagManagerUtils.pushOpenCategoryEvent(mThis, cat, "", "");
                    /**
                     * Report category to ALMA as NewsCategory with the tab title.
                     */
                    setPageTracker(AlmaDMP.getInstance().trackPageView(mThis, "NewsCategory", cat));
                }
            }

            // The add-tag tab is reported as a TagList page view, with no tag.
            if (itemView instanceof NewsTagView) {
                String tagCategory = MainActivity.this.getString(R.string.profile_setting_tag_tab_title).toLowerCase();
                tagCategory = tagCategory.substring(0, 1).toUpperCase() + tagCategory.substring(1);
                TagManagerUtils.pushOpenCategoryEvent(mThis, tagCategory, "", "");
                /**
                 * Report tag list to ALMA as TagList view.
                 */
                setPageTracker(AlmaDMP.getInstance().trackPageView(mThis, "TagList"));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Timber.d("*** onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Timber.d("*** onStop()");
    }

    /**
     * Sets up the drawer list and toggle and the action bar. It must run after setContentView.
     */
    private void setActionBar() {
        // Setup actionbar drawer
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The drawer entries come from a string array. DrawerItemClickListener matches their text,
        // so renaming an entry changes which screen it opens.
        mDrawerList = findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.drawer_action_list)));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        if (mPrefDarkTheme) {
            mDrawerList.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.background_dark));
        }
        else {
            mDrawerList.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.background_light));
        }

        // Opening or closing the drawer rebuilds the menu. stopRefreshAnimation resets the spinner
        // flag, so when the menu is rebuilt onCreateOptionsMenu can attach a fresh spinner if
        // views are still updating.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
                stopRefreshAnimation();
            }
            public void onDrawerOpened(View view) {
                invalidateOptionsMenu();
                stopRefreshAnimation();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Aligns the toggle's indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
            actionBar.setIcon(R.drawable.ic_action_logo);

            // Above API 17 the hamburger icon is the up indicator. Older versions show the logo
            // instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                actionBar.setHomeAsUpIndicator(R.drawable.drawer_hamburger);
            }
            else {
                // Old hack to enable old Android devices to show logo
                actionBar.setLogo(R.drawable.ic_action_logo);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // Tapping the home view toggles the left drawer. If there is no view with this id, no
        // listener is set.
        View home = findViewById(android.R.id.home);
        if (home != null) {
            home.setOnClickListener(new View.OnClickListener() {
                public void onClick(View homeButton) {
                    if(mDrawerLayout.isDrawerOpen(Gravity.START)){
                        mDrawerLayout.closeDrawers();
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("*** onResume()");

        // Forwards resume to the adapter of every NewsItemView tab. A tab without an adapter is
        // skipped.
        if (mNewsPagerAdapter != null) {
            ArrayList<View> viewsInTabbedView;
            viewsInTabbedView = mNewsPagerAdapter.getViews();
            for (View viewRow : viewsInTabbedView) {
                if (viewRow instanceof NewsItemView) {
                    NewsItemAdapter newsAdapter = ((NewsItemView)viewRow).getNewsItemAdapter();
                    if (newsAdapter != null) {
                        newsAdapter.activityOnResume();
                    }
                }
            }
        }

        // Current preference values, compared with the snapshot taken in onCreate.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        boolean prefDarkTheme = sharedPreferences.getBoolean("pref_dark_theme", true);
        String prefTextSize = sharedPreferences.getString("pref_content_size", "default");
        boolean prefMyProfile = sharedPreferences.getBoolean("pref_my_profile", false);
        String prefMyProfileName = sharedPreferences.getString("pref_my_profile_name", Constants.PREFERENCE_MY_PROFILE_NAME_DEFAULT);
        boolean prefReadymadeProfile = sharedPreferences.getBoolean("pref_readymade_profile", false);
        String prefReadymadeProfileName = sharedPreferences.getString("pref_readymade_profile_name", Constants.PREFERENCE_READYMADE_PROFILE_NAME_DEFAULT);
        // Set when the personal profile's content changes. It is cleared below so the refresh
        // happens only once.
        final boolean prefMyProfileModified = sharedPreferences.getBoolean("pref_my_profile_changed", false);

        // If user has switched from dark theme to light theme / or vice versa, re-create using proper theme
        if (mPrefDarkTheme != prefDarkTheme || !mPrefContentSize.equals(prefTextSize)) {
            mPrefDarkTheme = prefDarkTheme;
            mPrefContentSize = prefTextSize;
            finish();
            startActivity(getIntent());
        } else if (mPrefMyProfile != prefMyProfile
                   || !Garrevik.equalsWithNulls(mPrefMyProfileName, prefMyProfileName)
                   || mPrefReadymadeProfile != prefReadymadeProfile
                   || !Garrevik.equalsWithNulls(mPrefReadymadeProfileName, prefReadymadeProfileName)) {
            // If user has added/deleted the profile, we have to add/remove this category from the category list
            if (mPrefMyProfile != prefMyProfile) {
                if (prefMyProfile) {
                    addMyList();
                }
                else {
                    removeMyList();
                }
            }
            mPrefMyProfile = prefMyProfile;
            mPrefMyProfileName = prefMyProfileName;
            mPrefReadymadeProfile = prefReadymadeProfile;
            mPrefReadymadeProfileName = prefReadymadeProfileName;
            updateViews();
        } else if (prefMyProfileModified) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("pref_my_profile_changed", false);
            editor.apply();

            updateViews();
        }

        boolean hasDoneTutorial = sharedPreferences.getBoolean("pref_has_tutorial_done", false);
        // The location service starts only after the tutorial is done and when IAB allows location
        // for ads.
        if (hasDoneTutorial && IAB.isLocationEnabledForAd()) {
            startLocationService();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("*** onPause()");

        // Forwards pause to the adapter of every NewsItemView tab.
        if (mNewsPagerAdapter != null) {
            ArrayList<View> viewsInTabbedView;
            viewsInTabbedView = mNewsPagerAdapter.getViews();
            for (View viewRow : viewsInTabbedView) {
                if (viewRow instanceof NewsItemView) {
                    NewsItemAdapter newsAdapter = ((NewsItemView)viewRow).getNewsItemAdapter();
                    if (newsAdapter != null) {
                        newsAdapter.activityOnPause();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.d("*** onDestroy()");

        if (mNewsPagerAdapter != null) {
            ArrayList<View> viewsInTabbedView;
            viewsInTabbedView = mNewsPagerAdapter.getViews();
            for (View viewRow : viewsInTabbedView) {
                if (viewRow instanceof NewsItemView) {
                    NewsItemView newsItemView = ((NewsItemView)viewRow);
                    // Each NewsItemView's pager receiver is unregistered before its adapter is
                    // told about the destroy.
                    newsItemView.unregisterPagerReceiver();
                    NewsItemAdapter newsAdapter = newsItemView.getNewsItemAdapter();
                    if (newsAdapter != null) {
                        newsAdapter.activityOnDestroy();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Saved so the refresh animation methods can find the refresh item. Until this runs they
        // do nothing.
        mActionbarMenu = menu;

        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_activity_actions, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Binds the search view to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        final MenuItem action_search = menu.findItem(R.id.action_search);
        final MenuItem action_refresh = menu.findItem(R.id.action_refresh);
        final MenuItem action_settings = menu.findItem(R.id.action_settings);

        // While the search is expanded, refresh and settings are hidden. Collapsing brings back
        // the tabs, hides the search results and clears mLastSearch.
        action_search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                action_refresh.setVisible(false);
                action_settings.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                MainActivity.this.findViewById(R.id.search_content).setVisibility(View.GONE);
                MainActivity.this.findViewById(R.id.tabbed_content).setVisibility(View.VISIBLE);
                mLastSearch = null;
                action_refresh.setVisible(true);
                action_settings.setVisible(true);
                return true;
            }
        });

        // A search runs on every text change and on submit. search() drops short or repeated
        // queries, so submitting text already searched does not reload it.
        SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // Returning false lets SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                search(query);
                return false;
            }
        };
        searchView.setOnQueryTextListener(queryListener);

        // Start refresh animation when refresh starts on activity's startup
        startRefreshAnimation();

        return true;
    }

    /**
     * Called by views when they start or finish loading. It keeps the action-bar spinner in step
     * with isUpdatingViews.
     */
    public void viewUpdateStatusChanged() {
        if (isUpdatingViews()) {
            startRefreshAnimation();
        }
        else {
            stopRefreshAnimation();
        }
    }

    /**
     * True if any tab or the search view is updating. Every tab is cast to TabbedViewInterface, so
     * each view added to the adapter must implement it.
     */
    private boolean isUpdatingViews() {
        ArrayList<View> viewsInTabs;
        viewsInTabs = mNewsPagerAdapter.getViews();
        for (View viewinTab : viewsInTabs) {
            if (((TabbedViewInterface)viewinTab).isUpdating()) {
                return true;
            }
        }
        return mSearchView != null && mSearchView.isUpdating();
    }

    /**
     * Asks every tab, through TabbedViewInterface, to reload its content.
     */
    private void updateViews() {
        ArrayList<View> viewsInTabs;
        viewsInTabs = mNewsPagerAdapter.getViews();
        for (View viewinTab : viewsInTabs) {
            ((TabbedViewInterface)viewinTab).refresh();
        }
    }

    /**
     * The query is trimmed first. Two characters or fewer are ignored, so "ab" does nothing and
     * "abc" searches.
     */
    private void search(String query) {
        query = query.trim();
        if (query.length() <= 2) {
            return;
        }
        if (mLastSearch != null && mLastSearch.equals(query)) {
            return;
        }
        // The search view is created lazily and kept in search_content for later searches.
        if (mSearchView == null) {
            mSearchView = new NewsItemView(mThis, getString(R.string.view_title_search), false);
            mSearchView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            LinearLayout search_content = findViewById(R.id.search_content);
            search_content.addView(mSearchView);
        }

        // Hides the tabbed content and shows the search results in its place.
        findViewById(R.id.tabbed_content).setVisibility(View.GONE);
        findViewById(R.id.search_content).setVisibility(View.VISIBLE);

        mSearchView.search(query);
        mLastSearch = query;
    }

    /**
     * Replaces the category tab at index 1, just after the category browser. After the first call
     * the tab count stays the same.
     */
    public void viewCategory(Category categoryForList) {
        if (mCategoryView != null) {
            mNewsPagerAdapter.removeView(mViewPager, mCategoryView);
        }

        mCategoryView = new NewsItemView(mThis, categoryForList.getProperName(), false);
        mNewsPagerAdapter.addView(mCategoryView, 1);  // Replace
        mNewsPagerAdapter.notifyDataSetChanged();
        // The category is loaded after the view has been added and the adapter notified.
        mCategoryView.category(categoryForList);

        // Always switch to the category tab
        mViewPager.setCurrentItem(1, true);

        // Re-binding makes the tab strip show the new titles.
        mSlidingTabLayout.setViewPager(mViewPager);
        mSwipeRefreshLayout.setSwipeableChildren(mCategoryView);
    }

    /**
     * A null tag is ignored. The tag view goes just before the last tab, which is the tag tab.
     */
    public void viewTag(Tag tagForList) {
        if (tagForList == null) {
            return;
        }
        if (mTagView != null) {
            mNewsPagerAdapter.removeView(mViewPager, mTagView);
        }

        mTagView = new NewsItemView(mThis, String.format(getString(R.string.common_tag_name), tagForList.getName()), false);
        mNewsPagerAdapter.addView(mTagView, mNewsPagerAdapter.getCount() - 1);
        mNewsPagerAdapter.notifyDataSetChanged();
        mTagView.tag(tagForList.getTag());

        mSlidingTabLayout.setViewPager(mViewPager);
        mSwipeRefreshLayout.setSwipeableChildren(mTagView);

        // Posted so the page change runs after the adapter change has been applied. With N tabs
        // before the insert, the new view sits at N - 1, which is count - 2 afterwards.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(mNewsPagerAdapter.getCount() - 2, false);
            }
        });
    }

    /**
     * Rebuilds the reading-list tab. It removes the existing one, re-adds it when the list has
     * items, and selects a page based on the position of readingCategory.
     */
    public void updateReadingList(String readingCategory) {
        ArrayList<View> tabbedView;
        tabbedView = mNewsPagerAdapter.getViews();
        int readingListIndex = 1;

        int i = 0;
        for (View tab : tabbedView) {   // Delete old reading list
            if (tab instanceof NewsItemView) {
                // The tab at index 1 decides where the list goes. If it is titled "new" or
                // "reading list", the list goes at index 1, otherwise at index 2.
                if (i == 1) {
                    readingListIndex = ((NewsItemView) tab).getTitle().equals(getString(R.string.view_title_new)) ? 1 : (((NewsItemView) tab).getTitle().equals(getString(R.string.view_title_readinglist))) ? 1 : 2;
                }

                // Only the first tab titled as the reading list is removed, and the loop stops
                // there.
                if (((NewsItemView) tab).getTitle().equals(getString(R.string.view_title_readinglist))) {
                    mNewsPagerAdapter.removeView(mViewPager, tab);
                    mNewsPagerAdapter.notifyDataSetChanged();
                    break;
                }
            }
            i++;
        }

        int currentPos = 0;
        boolean found = false;
        // currentPos becomes the index of the tab titled readingCategory. If no such tab exists,
        // currentPos ends at the tab count.
        for (View tab : tabbedView) {
            if (tab instanceof NewsItemView) {
                if (((NewsItemView) tab).getTitle().equals(readingCategory)) {
                    found = true;
                    break;
                }
            }
            currentPos++;
        }
        // If the tab was not found or is at index 1, the page after tab 0 is selected. For
        // example, a tab found at 4 selects page 5, and one not found selects page 1.
        if (!found || currentPos == 1) {
            currentPos = 0;
        }

        // An empty list leaves the tab removed and the page unchanged.
        if (mReadingList.size() > 0) {
            NewsItemView readingView = new NewsItemView(MainActivity.this, getString(R.string.view_title_readinglist), false);
            readingView.readingList();
            mNewsPagerAdapter.addView(readingView, readingListIndex);
            mNewsPagerAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setSwipeableChildren(readingView);
            mSlidingTabLayout.setViewPager(mViewPager);

            mViewPager.setCurrentItem(currentPos + 1);
        }
    }

    /**
     * Inserts the personal list tab right after the most-voted tab and selects it. If no tab has
     * the most-voted title, nothing is added.
     */
    public void addMyList() {
        NewsItemView myListView = new NewsItemView(mThis, getString(R.string.view_title_my_list), false);
        myListView.specialView(getString(R.string.category_name_my_list));
        ArrayList<View> tabs = mNewsPagerAdapter.getViews();
        for (View tab : tabs) {
            if (tab instanceof NewsItemView) {
                if (((NewsItemView) tab).getTitle().equals(getString(R.string.view_title_mostvoted))) {
                    // Uses the position the adapter reports for the most-voted tab, so the new tab
                    // lands at position + 1.
                    int position = mNewsPagerAdapter.getItemPosition(tab);
                    mNewsPagerAdapter.addView(myListView, position + 1);
                    mNewsPagerAdapter.notifyDataSetChanged();
                    mViewPager.setCurrentItem(position + 1, false);
                    mSlidingTabLayout.setViewPager(mViewPager);
                    mSwipeRefreshLayout.setSwipeableChildren(myListView);
                    myListView.specialView(getString(R.string.category_name_my_list));
                    break;
                }
            }
        }
    }

    /**
     * Removes the first tab titled as the personal list, then selects tab 1. If there is no such
     * tab, nothing changes.
     */
    public void removeMyList() {
        ArrayList<View> tabs = mNewsPagerAdapter.getViews();
        for (View tab : tabs) {
            if (tab instanceof NewsItemView) {
                if (((NewsItemView) tab).getTitle().equals(getString(R.string.view_title_my_list))) {
                    mNewsPagerAdapter.getItemPosition(tab);
                    mNewsPagerAdapter.removeView(mViewPager, tab);
                    mNewsPagerAdapter.notifyDataSetChanged();
                    mViewPager.setCurrentItem(1, false);
                    mSlidingTabLayout.setViewPager(mViewPager);
                    break;
                }
            }
        }
    }

    /**
     * Refreshes only the first tab titled as the personal list.
     */
    public void refreshMyList() {
        ArrayList<View> tabs = mNewsPagerAdapter.getViews();
        for (View tab : tabs) {
            if (tab instanceof NewsItemView) {
                if (((NewsItemView) tab).getTitle().equals(getString(R.string.view_title_my_list))) {
                    ((NewsItemView) tab).refresh();
                    break;
                }
            }
        }
    }

    /**
     * Adds a saved category tab at count - 1, which keeps the tag tab last.
     */
    public void addCategory(Category newCategory) {
        NewsItemView newCategoryView = new NewsItemView(mThis, newCategory.getProperName(), false);
        mNewsPagerAdapter.addView(newCategoryView, mNewsPagerAdapter.getCount() - 1);    // <-- last is the tag tab
        mNewsPagerAdapter.notifyDataSetChanged();
        mSlidingTabLayout.setViewPager(mViewPager);
        mSwipeRefreshLayout.setSwipeableChildren(newCategoryView);
        newCategoryView.category(newCategory);

        // Posted so the scroll happens after the tab strip has been rebuilt, bringing the new tab
        // at the right end into view.
        mSlidingTabLayout.post(new Runnable() {
            @Override
            public void run() {
                mSlidingTabLayout.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Removes the first tab titled categoryName and selects newPosition. -1 means the last tab
     * after the removal.
     */
    public void removeCategory(String categoryName, int newPosition) {
        ArrayList<View> tabs = mNewsPagerAdapter.getViews();
        for (View tab : tabs) {
            // The category opened at index 1 (mCategoryView) has the same title as its saved tab.
            if (tab instanceof NewsItemView && tab != mCategoryView) {
                // Titles must match exactly. mCategoryView is skipped above so that a saved tab
                // with the same name is the one removed.
                if (((NewsItemView) tab).getTitle().equals(categoryName)) {
                    mNewsPagerAdapter.removeView(mViewPager, tab);
                    mNewsPagerAdapter.notifyDataSetChanged();

                    // For example, 9 tabs left after the removal means page 8, the tag tab, is
                    // selected.
                    if (newPosition == -1) {
                        newPosition = mNewsPagerAdapter.getCount() - 1;
                    }
                    mViewPager.setCurrentItem(newPosition, false);
                    mSlidingTabLayout.setViewPager(mViewPager);
                    break;
                }
            }
        }
    }

    /**
     * Moves the tab titled title to hoverPos places after the first category tab. A category tab
     * here is a NewsItemView whose title matches none of the fixed tab titles.
     */
    public void moveCategory(String title, int hoverPos) {
        int firstCategoryPos = 0;

        for (int i = 0; i < mNewsPagerAdapter.getViews().size(); i++) {
            View item = mNewsPagerAdapter.getView(i);
            if (item instanceof NewsItemView) {
                if (!((NewsItemView)item).getTitle().equals(getString(R.string.view_title_featured)) &&
                        !((NewsItemView)item).getTitle().equals(getString(R.string.view_title_new)) &&
                        !((NewsItemView)item).getTitle().equals(getString(R.string.view_title_popular)) &&
                        !((NewsItemView)item).getTitle().equals(getString(R.string.view_title_mostvoted)) &&
                        !((NewsItemView)item).getTitle().equals(getString(R.string.view_title_headlines)) &&
                        !((NewsItemView)item).getTitle().equals(getString(R.string.view_title_readinglist)) &&
                        !((NewsItemView)item).getTitle().equals(getString(R.string.view_title_my_list))) {
                    // If the index-1 category tab is open, it counts too, since its title is a
                    // category name. If no tab qualifies, firstCategoryPos stays 0.
                    firstCategoryPos = i;
                    break;
                }
            }
        }

        ArrayList<View> tabs = mNewsPagerAdapter.getViews();
        for (View tab : tabs) {
            if (tab instanceof NewsItemView) {
                if (((NewsItemView) tab).getTitle().equals(title)) {
                    mNewsPagerAdapter.removeView(mViewPager, tab);
                    // The tab is removed and re-added at the new index. For example, with the
                    // first category at 6 and hoverPos 2, it lands at index 8.
                    mNewsPagerAdapter.addView(tab, firstCategoryPos + hoverPos);
                    mNewsPagerAdapter.notifyDataSetChanged();
                    mSlidingTabLayout.setViewPager(mViewPager);
                    break;
                }
            }
        }
    }

    /**
     * Matches on category id using equals. A null list, as after removeAllCategoryTabList, holds
     * nothing.
     */
    public boolean isInCategoryTabList(Category c) {
        if (mCategoryTabs == null) {
            return false;
        }
        for (Category category : mCategoryTabs) {
            if (c.getId().equals(category.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a category to the saved tab list and writes it back as JSON. A category whose id is
     * already listed is ignored.
     */
    public void addToCategoryTabList(Category c) {
        if (isInCategoryTabList(c)) {
            return;
        }
        if (mCategoryTabs == null) {
            mCategoryTabs = new ArrayList<>();
        }
        mCategoryTabs.add(c);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mCategoryTabs", new Gson().toJson(mCategoryTabs));
        editor.apply();
    }

    public void removeFromCategoryTabList(Category c) {
        removeFromCategoryTabList(c.getId());
    }

    /**
     * Removes the first saved category with this id and saves the list again. An unknown id or a
     * null list changes nothing.
     */
    public void removeFromCategoryTabList(Integer categoryId) {
        if (mCategoryTabs == null) {
            return;
        }
        Category category = null;
        for (Category c : mCategoryTabs) {
            if (categoryId.equals(c.getId())) {
                category = c;
                break;
            }
        }
        if (category == null) {
            return;
        }
        mCategoryTabs.remove(category);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mCategoryTabs", new Gson().toJson(mCategoryTabs));
        editor.apply();
    }

    /**
     * The list is set to null and the key removed, so the next onCreate starts from
     * Constants.SAVED_CATEGORY_TABS_DEFAULT.
     */
    public void removeAllCategoryTabList() {
        mCategoryTabs = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("mCategoryTabs");
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home item first. Only the remaining items go through the
        // switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case (R.id.action_settings): {
                /**
                 * No need to report settings view
                 */
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                // Settings opens without a transition animation.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);

                return true;
            }
            case (R.id.action_refresh): {
                refreshCurrentView();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Marks an item as read now, then stores the whole map again as JSON. In an ItemsCache the put
     * can evict the least recently used id.
     */
    public void saveReadItem(String s) {
        mReadItems.put(s, new Date());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mReadItems", new Gson().toJson(mReadItems));
        editor.apply();
    }

    /**
     * True once saveReadItem has stored the id. On an ItemsCache the lookup also counts as an
     * access for eviction order.
     */
    public boolean hasReadItem(String s) {
        return mReadItems.get(s) != null;
    }

    /**
     * Records the vote time and writes the whole map back as JSON.
     */
    public void saveVotedItem(String s) {
        mVotedItems.put(s, new Date());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mVotedItems", new Gson().toJson(mVotedItems));
        editor.apply();
    }

    public boolean hasVotedItem(String s) {
        return mVotedItems.get(s) != null;
    }

    /**
     * Records the broken-link report time and writes the whole map back as JSON.
     */
    public void saveReportedBrokenLinkItem(String s) {
        mReportedBrokenLinkItems.put(s, new Date());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mReportedBrokenLinkItems", new Gson().toJson(mReportedBrokenLinkItems));
        editor.apply();
    }

    public boolean hasReportedBrokenLinkItem(String s) {
        return mReportedBrokenLinkItems.get(s) != null;
    }

    /**
     * Records the spam report time and writes the whole map back as JSON.
     */
    public void saveReportedSpamItem(String s) {
        mReportedSpamItems.put(s, new Date());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mReportedSpamItems", new Gson().toJson(mReportedSpamItems));
        editor.apply();
    }

    public boolean hasReportedSpamItem(String s) {
        return mReportedSpamItems.get(s) != null;
    }

    /**
     * Records the paywall report time and writes the whole map back as JSON.
     */
    public void saveReportedPaywallItem(String s) {
        mReportedPaywallItems.put(s, new Date());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mReportedPaywallItems", new Gson().toJson(mReportedPaywallItems));
        editor.apply();
    }

    public boolean hasReportedPaywallItem(String s) {
        return mReportedPaywallItems.get(s) != null;
    }

    /**
     * Returns false for an item whose id is already listed. Otherwise it appends the item, saves
     * the list and returns true.
     */
    public boolean addItemToReadingList(NewsItem item) {
        if (checkIfItemIsInReadingList(item)) {
            return false;
        }
        // The list holds at most 50 items. When full, the oldest entry, at the start, is removed
        // before the new one is appended.
        if (mReadingList.size() >= 50) {
            // With 50 items, index 0 goes first, so after the add there are still 50.
            mReadingList.remove(0);
        }
        mReadingList.add(item);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mReadingList", new Gson().toJson(mReadingList));
        editor.apply();

        return true;
    }

    public boolean checkIfItemIsInReadingList(NewsItem item) {
        return checkIfItemIsInReadingList(item.getId());
    }

    /**
     * Linear scan comparing ids with equals. Each stored item must have a non-null id.
     */
    public boolean checkIfItemIsInReadingList(String itemId) {
        for (NewsItem it : mReadingList) {
            if (it.getId().equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the item with this id and saves the list. Once the list is empty, the reading-list
     * tab is removed too. An id that is not found does nothing.
     */
    public void removeItemFromReadingList(String itemId) {
        NewsItem remove = null;
        for (NewsItem item : mReadingList) {
            if (item.getId().equals(itemId)) {
                remove = item;
                break;
            }
        }
        if (null == remove) {
            return;
        }
        mReadingList.remove(remove);

        ArrayList<View> tabbedView;
        tabbedView = mNewsPagerAdapter.getViews();
        // pos ends as the index of the "new" tab, or the tab count if there is none.
        int pos = 0;
        for (View tab : tabbedView) {
            if (tab instanceof NewsItemView) {
                if (((NewsItemView) tab).getTitle().equals(getString(R.string.view_title_new))) {
                    break;
                }
            }
            pos++;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mReadingList", new Gson().toJson(mReadingList));
        editor.apply();

        if (mReadingList.size() == 0) {
            // Tab pos - 1 is selected after the removal. For example, with the reading list at 1,
            // featured at 2 and new at 3, pos is 3, and page 2 is where "new" sits once the
            // reading list is gone.
            removeCategory(getString(R.string.view_title_readinglist), pos - 1);
        }
    }

    /**
     * Returns the field itself. Changes a caller makes show up in the next save.
     */
    public ArrayList<NewsItem> getReadingListContent() {
        return mReadingList;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Refreshes the search view when it exists and its container is showing, otherwise the current
     * tab. Then it starts the spinner if anything is loading.
     */
    private void refreshCurrentView() {
        if (mSearchView == null || !findViewById(R.id.search_content).isShown()) {
            ((TabbedViewInterface)mNewsPagerAdapter.getView(mViewPager.getCurrentItem())).refresh();
        }
        else if (mSearchView != null) {
            mSearchView.refresh();
        }
        startRefreshAnimation();
    }

    /**
     * Needs the menu to exist and some view to be updating. The flag keeps a running spinner from
     * being restarted.
     */
    private void startRefreshAnimation() {
        if (mActionbarMenu != null && isUpdatingViews()) {
            if (mRefreshAnimationRunning == false) {
                MenuItem menuItem = mActionbarMenu.findItem(R.id.action_refresh);
                mImageViewRefreshAnimation.startAnimation(mImageViewRefreshAnimationRotation);
                menuItem.setActionView(mImageViewRefreshAnimation);
                mRefreshAnimationRunning = true;
            }
        }
    }

    /**
     * Clears the spinning action view, which brings back the plain refresh icon, and resets the
     * flag even when no action view was set.
     */
    private void stopRefreshAnimation() {
        if (mActionbarMenu == null) {
            return;
        }
        final MenuItem menuItem = mActionbarMenu.findItem(R.id.action_refresh);
        if (null != menuItem.getActionView()) {
            menuItem.getActionView().clearAnimation();
            menuItem.setActionView(null);
        }
        mRefreshAnimationRunning = false;
    }

    /**
     * Opens a screen from the drawer by matching substrings of the lowercased entry text. The
     * first match wins.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // "tv", "sää" and "palaute" open the TV, weather and feedback screens. Any other entry
            // shows the tutorial.
            String selectedFromList = (mDrawerList.getItemAtPosition(position).toString()).toLowerCase();
            if (selectedFromList.contains("tv")) {
                TagManagerUtils.pushOpenTVGuideEvent(mThis);
                /**
                 * Report TV guide view to ALMA.
                 */
                setPageTracker(AlmaDMP.getInstance().trackPageView(mThis, "TV"));
                // The TV and weather entries send the tag-manager event and the ALMA page view
                // before starting their activity.
                Intent i = new Intent(mThis, TvActivity.class);
                startActivity(i);
            }
            else if (selectedFromList.contains("sää")) {
                TagManagerUtils.pushOpenWeatherEvent(mThis);
                /**
                 * Report weather view to ALMA.
                 */
                setPageTracker(AlmaDMP.getInstance().trackPageView(mThis, "Weather"));
                Intent i = new Intent(mThis, WeatherActivity.class);
                startActivity(i);
            }
            else if (selectedFromList.contains("palaute")) {
                /**
                 * No need to report feedback view
                 */
                Intent i = new Intent(mThis, FeedbackActivity.class);
                // The feedback entry opens FeedbackActivity and sends no event.
                startActivity(i);
            }
            else {      // Else tutorial
                // The tutorial is the fallback for any entry that matches none of the earlier
                // substrings.
                TutorialDialog tutorialDialog = new TutorialDialog(MainActivity.this);
                tutorialDialog.show();
            }

            // The drawer closes after every selection.
            mDrawerLayout.closeDrawers();
        }
    }
}
