package com.garrevik.android.activity;

import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.R;
import com.garrevik.android.adapter.NewsItemAdapter;
import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.NewsItem;
import com.garrevik.android.view.NewsItemView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import servers.news.NewsApiServer;

/** The main screen's news jobs, from the app's start against the news stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityNewsTest {

    private NewsApiServer news;

    @Before
    public void startServer() throws Exception {
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
        // The first-run tutorial has its own test; here it would only cover the screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_has_tutorial_done", true).commit();
    }

    @After
    public void stopServer() {
        news.stop();
    }

    private static ViewPagerAdapter pages(MainActivity activity) {
        return (ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.main_viewpager)).getAdapter();
    }

    private static List<String> titles(MainActivity activity) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pages(activity).getCount(); i++) {
            out.add(pages(activity).getPageTitle(i).toString());
        }
        return out;
    }

    /** The ids of the news rows the view shows, headings and ads left out. */
    private static List<String> ids(NewsItemView view) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = view.getAdapter();
        if (adapter instanceof NewsItemAdapter) {
            for (int i = 0; i < adapter.getCount(); i++) {
                NewsItem item = (NewsItem) adapter.getItem(i);
                if (!item.isHeading() && !item.isAd()) {
                    out.add(item.getId());
                }
            }
        }
        return out;
    }

    private static NewsItemView tab(MainActivity activity, String title) {
        return (NewsItemView) pages(activity).getView(titles(activity).indexOf(title));
    }

    private static MainActivity launchWithSavedTab() {
        Category sport = new Category();
        sport.setId(4);
        sport.setName("urheilu");
        sport.setProperName("Urheilu");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mCategoryTabs", new Gson().toJson(Collections.singletonList(sport))).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchShowsTheTabsAndOpensTheFavouriteWithNews() throws Exception {
        MainActivity activity = launchWithSavedTab();

        assertEquals(List.of("Kategoriat", "Etusivu", "Uusimmat", "Suosituimmat", "Äänestetyimmät", "Urheilu", "Nousussa"),
                titles(activity));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.main_viewpager)).getCurrentItem());
        NewsItemView featured = tab(activity, "Etusivu");
        waitFor(() -> !ids(featured).isEmpty());
        assertEquals(List.of("1001", "1002", "1004", "1009", "1022"), ids(featured));
    }

    @Test
    public void lazyTabLoadsWhenShownAndRefreshReloadsTheCurrentTabWithTheSpinningIcon() throws Exception {
        MainActivity activity = launchWithSavedTab();
        NewsItemView sport = tab(activity, "Urheilu");
        waitFor(() -> !ids(tab(activity, "Etusivu")).isEmpty());
        assertTrue(ids(sport).isEmpty());

        ((ViewPager) activity.findViewById(R.id.main_viewpager)).setCurrentItem(5);
        waitFor(() -> !ids(sport).isEmpty());
        assertEquals(List.of("1002", "1008", "1013", "1020", "1023", "1028", "1034"), ids(sport));

        // Pull-to-refresh and the refresh action each load the tab again, the icon spinning meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MenuItem refresh = ((android.view.Menu) ReflectionHelpers.getField(activity, "mActionbarMenu")).findItem(R.id.action_refresh);
        ListAdapter before = sport.getAdapter();
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.findViewById(R.id.swipe_container), "mListener");
        pull.onRefresh();
        assertTrue(sport.isUpdating());
        assertNotNull(refresh.getActionView());
        assertNotNull(refresh.getActionView().getAnimation());
        waitFor(() -> sport.getAdapter() != before && !sport.isUpdating());
        assertNull(refresh.getActionView());
        assertEquals(7, ids(sport).size());

        ListAdapter second = sport.getAdapter();
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        waitFor(() -> sport.getAdapter() != second && !sport.isUpdating());
        assertNull(refresh.getActionView());
    }

    @Test
    public void scrollingToTheEndAppendsTheOlderPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_viewpager)).setCurrentItem(2);
        NewsItemView latest = tab(activity, "Uusimmat");
        waitFor(() -> ids(latest).size() == 20);

        latest.setSelection(latest.getCount() - 1);
        waitFor(() -> ids(latest).size() > 20 && !latest.isUpdating());
        List<String> all = new ArrayList<>();
        for (int i = 1001; i <= 1038; i++) {
            all.add(String.valueOf(i));
        }
        assertEquals(all, ids(latest));
    }
}
