/*
 * Runs MainActivity under Robolectric against a NewsApiServer per test and checks what the tabs,
 * rows, menus and browser screen show. Helpers read tab titles and views from the ViewPager's
 * adapter and news ids from each NewsItemView's adapter. They call list, refresh and menu
 * callbacks directly instead of sending touches. Loads are asynchronous, so checks wait with
 * TestSupport.waitFor, which runs the main looper until a condition holds. Expected ids and URLs
 * are whatever the server serves.
 */
package com.garrevik.android.activity;

import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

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
        // A test that stops the server early sets this to null, so it is not stopped twice.
        if (news != null) {
            news.stop();
        }
    }

    /**
     * Every helper reads the adapter again, so it sees tabs added later, such as the reading list.
     */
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
        // Any other adapter, such as one showing an error row, gives no ids, which waits read as
        // not loaded yet.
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
        // Finds the tab by its title, so tests do not depend on tab positions.
        return (NewsItemView) pages(activity).getView(titles(activity).indexOf(title));
    }

    /**
     * Stores one category, id 4 with its names, as Gson JSON under mCategoryTabs before launch, so
     * it shows as a tab.
     */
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

        // The saved category shows sixth, among the app's own tabs.
        assertEquals(List.of("Kategoriat", "Etusivu", "Uusimmat", "Suosituimmat", "Äänestetyimmät", "Urheilu", "Nousussa"),
                titles(activity));
        // Index 1, the tab after the categories tab, is the one opened at start.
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
        // The sport tab is not shown yet, so it has not loaded: tabs load only when shown.
        assertTrue(ids(sport).isEmpty());

        ((ViewPager) activity.findViewById(R.id.main_viewpager)).setCurrentItem(5);
        waitFor(() -> !ids(sport).isEmpty());
        // Index 5 is the saved category's tab.
        assertEquals(List.of("1002", "1008", "1013", "1020", "1023", "1028", "1034"), ids(sport));

        // Pull-to-refresh and the refresh action each load the tab again, the icon spinning meanwhile.
        idleMenu();
        MenuItem refresh = menu(activity).findItem(R.id.action_refresh);
        ListAdapter before = sport.getAdapter();
        // The SwipeRefreshLayout listener is read from its private field and called, as a pull
        // would.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.findViewById(R.id.swipe_container), "mListener");
        pull.onRefresh();
        // While loading, the tab reports updating and the refresh item gets an animated action
        // view, which is removed when the load ends.
        assertTrue(sport.isUpdating());
        assertNotNull(refresh.getActionView());
        assertNotNull(refresh.getActionView().getAnimation());
        // A reload installs a new adapter, so comparing references tells the reload apart from the
        // earlier load.
        waitFor(() -> sport.getAdapter() != before && !sport.isUpdating());
        assertNull(refresh.getActionView());
        assertEquals(7, ids(sport).size());

        ListAdapter second = sport.getAdapter();
        // The refresh menu entry starts the same reload.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        waitFor(() -> sport.getAdapter() != second && !sport.isUpdating());
        assertNull(refresh.getActionView());
    }

    @Test
    public void popularTabWithTheServerDownSaysSo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewsItemView popular = tab(activity, "Suosituimmat");
        // Stopped after launch, so the tab's later load fails.
        news.stop();
        news = null;
        ((ViewPager) activity.findViewById(R.id.main_viewpager)).setCurrentItem(3);
        // On failure the tab holds a single child, the error view.
        waitFor(() -> !popular.isUpdating() && popular.getChildCount() == 1
                && popular.getChildAt(0).findViewById(R.id.simple_error_text).isShown());
        assertEquals("Virhe", ((TextView) popular.getChildAt(0).findViewById(R.id.simple_error_text)).getText().toString());
    }

    @Test
    public void scrollingToTheEndAppendsTheOlderPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_viewpager)).setCurrentItem(2);
        NewsItemView latest = tab(activity, "Uusimmat");
        // The first page holds 20 rows.
        waitFor(() -> ids(latest).size() == 20);

        // Selecting the last row counts as reaching the end and loads the next page.
        latest.setSelection(latest.getCount() - 1);
        waitFor(() -> ids(latest).size() > 20 && !latest.isUpdating());
        List<String> all = new ArrayList<>();
        // Ids 1001 to 1038 make 38 rows: the first 20 plus 18 more, in order and with no repeats.
        for (int i = 1001; i <= 1038; i++) {
            all.add(String.valueOf(i));
        }
        assertEquals(all, ids(latest));
    }

    private static void idleMenu() {
        // The framework action bar builds the options menu on a later frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Menu menu(MainActivity activity) {
        // The menu is read from the activity's private mActionbarMenu field.
        return ReflectionHelpers.getField(activity, "mActionbarMenu");
    }

    /**
     * The array hands the tab view back to the caller along with the activity.
     */
    private static MainActivity launchWithFeatured(NewsItemView[] featured) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        featured[0] = tab(activity, "Etusivu");
        waitFor(() -> !ids(featured[0]).isEmpty());
        return activity;
    }

    private static int position(NewsItemView view, String id) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            NewsItem item = (NewsItem) view.getAdapter().getItem(i);
            if (id.equals(item.getId())) {
                return i;
            }
        }
        // Fails the test when no row has this id.
        throw new AssertionError("no row " + id);
    }

    private static void click(NewsItemView view, String id) {
        int pos = position(view, id);
        // The row view is built from the adapter, so a handler that reads the view gets one.
        view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
    }

    /** Long-presses the row and picks the menu's entry. */
    private static void longPressAndPick(NewsItemView view, String id, int which) {
        int pos = position(view, id);
        // The listener is called directly; the menu is then the latest AlertDialog, and which is
        // its item index.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(pos, null, view), pos, pos);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void openingAnArticleSendsTheClickMarksItReadAndOpensTheBrowserWithItsMenu() throws Exception {
        NewsItemView[] featured = new NewsItemView[1];
        MainActivity activity = launchWithFeatured(featured);

        click(featured[0], "1002");
        // The click reaches the server as the item's id.
        waitFor(() -> news.clicks().contains("1002"));
        assertTrue(activity.hasReadItem("1002"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        String url = "https://uutiset.example/jaakiekko/leijonat-ruotsi";
        assertEquals(url, opened.getStringExtra("url"));

        Application app = RuntimeEnvironment.getApplication();
        // The started intent is reused to open the browser screen with the same url extra.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, opened).setup().get();
        shadowOf(browser).clickMenuItem(R.id.menu_item_share);
        Intent share = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(browser).clickMenuItem(R.id.menu_item_copy);
        assertEquals(url, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        shadowOf(browser).clickMenuItem(R.id.menu_item_open_in_browser);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        // A followed link, then Back: the WebView reports the page it returns to.
        WebView web = browser.findViewById(R.id.browser);
        // Following a link and then going back leaves the shared URL at the article itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "/kommentit");
        browser.onBackPressed();
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url, false);
        shadowOf(browser).clickMenuItem(R.id.menu_item_share);
        assertEquals(url, shadowOf(browser).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With the external browser chosen, the link goes out as a view intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_open_in_browser", true).commit();
        // With pref_open_in_browser set, the click sends a view intent and starts no
        // BrowserActivity.
        click(featured[0], "1001");
        assertEquals("https://uutiset.example/politiikka/vaaliohjelmat", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Both clicks reach the server, in order.
        waitFor(() -> news.clicks().equals(List.of("1002", "1001")));
    }

    @Test
    public void longPressMenuTogglesTheReadingListAndVotesAndReportsEachOnce() throws Exception {
        NewsItemView[] featured = new NewsItemView[1];
        MainActivity activity = launchWithFeatured(featured);

        // Item 0 toggles the reading list: the first pick adds a reading-list tab and the second
        // removes it.
        longPressAndPick(featured[0], "1004", 0);
        assertTrue(titles(activity).contains("Lukulista"));
        assertTrue(activity.checkIfItemIsInReadingList("1004"));
        longPressAndPick(featured[0], "1004", 0);
        assertFalse(titles(activity).contains("Lukulista"));

        // Nine picks over items 1 to 5, with 1, 3, 4 and 5 repeated, reach the server as four
        // votes.
        for (int which : new int[] {1, 2, 3, 4, 5, 1, 3, 4, 5}) {
            longPressAndPick(featured[0], "1004", which);
        }
        waitFor(() -> news.votes().size() >= 4);
        // An extra second of looper time lets any further vote arrive, so the exact list below
        // also shows there are no more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The four calls run side by side, so they may reach the server in any order.
        assertEquals(List.of("1004 -1 not_working", "1004 -1 paywall", "1004 -1 spam", "1004 1"),
                news.votes().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void searchOfThreeOrMoreLettersShowsResultsFewerDoesNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleMenu();
        SearchView search = (SearchView) menu(activity).findItem(R.id.action_search).getActionView();
        // expandActionView returns true only if the search item actually expanded.
        assertTrue(menu(activity).findItem(R.id.action_search).expandActionView());

        // Two letters: even after a second, the search view stays hidden and the tabs stay shown.
        search.setQuery("sä", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.search_content).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabbed_content).getVisibility());

        // Submitting five letters swaps the tabs for the results at once.
        search.setQuery("sähkö", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabbed_content).getVisibility());
        NewsItemView results = (NewsItemView) ((ViewGroup) activity.findViewById(R.id.search_content)).getChildAt(0);
        // Advances the looper 300 ms, then waits for the results to load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> !ids(results).isEmpty());
        assertEquals(List.of("1003", "1005", "1030", "1037"), ids(results));

        // Closed, the tabs come back; the same search again shows its results again.
        MenuItem item = menu(activity).findItem(R.id.action_search);
        assertTrue(item.collapseActionView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabbed_content).getVisibility());
        // Expanding again and resubmitting the same query shows the results view again.
        assertTrue(item.expandActionView());
        search.setQuery("sähkö", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_content).getVisibility());
    }
}
