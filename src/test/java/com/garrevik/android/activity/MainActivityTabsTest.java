/*
 * Drives MainActivity under Robolectric against a local news API server that is started before and
 * stopped after each test, with the tutorial preference set beforehand. The helpers read the main
 * ViewPager's adapter to get tab views and titles by index. They bind picker rows by hand through
 * the RecyclerView adapter, and they wait until a NewsItemView's adapter holds items before
 * reading its titles. The tests open and pin a category and check the tab order in freshly built
 * activities, open a tag as a tab, and check the ticker strip: its link, and staying hidden when
 * the only served ticker lists just web devices.
 */
package com.garrevik.android.activity;

import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.R;
import com.garrevik.android.adapter.NewsItemAdapter;
import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.model.Ticker;
import com.garrevik.android.ticker.TickerLayout;
import com.garrevik.android.view.NewsCategoryView;
import com.garrevik.android.view.NewsItemView;
import com.garrevik.android.view.NewsTagView;
import com.garrevik.android.view.TabbedViewInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntFunction;

import servers.news.NewsApiServer;

/** The main screen's category and tag pickers and the ticker strip, against the news stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {

    private NewsApiServer news;

    @Before
    public void startServer() throws Exception {
        // Started before any activity is built, so the loads that the activity starts during setup
        // have a server to reach.
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
        // commit() writes before returning, so the flag is stored before any activity reads
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_has_tutorial_done", true).commit();
    }

    @After
    public void stopServer() {
        // Every test uses DEFAULT_PORT, so each server has to be stopped before the next test
        // starts one.
        news.stop();
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.main_viewpager);
    }

    private static ViewPagerAdapter pages(MainActivity activity) {
        // getView(i) and getViews() on this adapter give the tab views by the same index as
        // titles(), which the tests rely on when pairing a title with its view.
        return (ViewPagerAdapter) pager(activity).getAdapter();
    }

    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View page : pages(activity).getViews()) {
            // Every page must implement TabbedViewInterface; any other page type makes this cast
            // throw.
            titles.add(((TabbedViewInterface) page).getTitle());
        }
        return titles;
    }

    /**
     * Robolectric leaves the activity's window GONE for its views (a device reports it VISIBLE),
     * so the pickers that load on their first visible window are told here.
     */
    private static void windowShown(View view) {
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    /** The news titles a tab shows, once it has loaded. */
    private static List<String> news(NewsItemView tab) throws InterruptedException {
        // Requires at least one item, so an empty list never comes back from this helper; an
        // adapter that stays empty leaves this waiting on waitFor's terms.
        waitFor(() -> tab.getNewsItemAdapter() != null && tab.getNewsItemAdapter().getCount() > 0);
        NewsItemAdapter adapter = tab.getNewsItemAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }

    /** Binds a picker's row at position the way the list does and returns its view. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        // The unchecked cast lets createViewHolder and bindViewHolder take a plain ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder is created and bound instead of being looked up among laid-out children,
        // so any position can be clicked whether or not Robolectric laid it out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Returns the first index whose name equals wanted. Any miss fails the test with an
     * AssertionError; for example, a count of 0 always fails.
     */
    private static int indexOf(int count, IntFunction<String> name, String wanted) {
        for (int i = 0; i < count; i++) {
            if (wanted.equals(name.apply(i))) {
                return i;
            }
        }
        throw new AssertionError(wanted + " not listed");
    }

    /** Long-presses the category's row and taps the logged-out dialog's one button. */
    private static String toggleTab(NewsCategoryView front, int position) {
        // getLatestDialog returns the dialog this long click opened. The button label is read
        // before the click, so callers can tell whether the action was add or remove.
        row(front, position).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView button = dialog.findViewById(R.id.news_category_long_click_alert_button_1);
        String label = button.getText().toString();
        button.performClick();
        return label;
    }

    @Test
    public void categoryOpensAsATabAndPinsAndUnpinsAsASavedTab() throws Exception {
        // setup() takes the activity through create, start, resume and visible before the test
        // touches its views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewsCategoryView front = (NewsCategoryView) pages(activity).getView(0);
        windowShown(front);
        // Both the adapter and the category list must exist before rows are bound and names are
        // read.
        waitFor(() -> front.getAdapter() != null && front.getCategories() != null);
        int count = front.getCategories().size();

        // The click is expected to open the category as tab 1 and select it.
        row(front, indexOf(count, i -> front.getCategories().get(i).getProperName(), "Talous")).performClick();
        assertEquals(1, pager(activity).getCurrentItem());
        // One title present and one absent show that the tab lists only that category's news, not
        // all news.
        List<String> shown = news((NewsItemView) pages(activity).getView(1));
        assertEquals("Talous", titles(activity).get(1));
        assertTrue(shown.contains("Sähkön hinta nousee huomenna"));
        assertFalse(shown.contains("Leijonat voitti Ruotsin jatkoajalla"));

        // Pinning the open category adds its saved tab before the tag picker; unpinning takes that
        // tab away again and leaves the one opened.
        int talous = indexOf(count, i -> front.getCategories().get(i).getProperName(), "Talous");
        // The first long press on an unpinned category offers the add action, so its label must be
        // category_add_tab.
        assertEquals(activity.getString(R.string.category_add_tab), toggleTab(front, talous));
        List<String> tabs = titles(activity);
        // size - 2 because the tag picker stays the last tab, so the pinned tab sits just before
        // it.
        assertEquals("Talous", tabs.get(tabs.size() - 2));
        assertTrue(news((NewsItemView) pages(activity).getView(tabs.size() - 2)).contains("Sähkön hinta nousee huomenna"));
        // A newly built activity has to restore the pinned tab from storage, so this checks that
        // the pin persisted.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> nextStart = titles(next);
        assertEquals("Talous", nextStart.get(nextStart.size() - 2));
        // Moved to the first of the saved tabs, it stays behind the fixed lists.
        next.moveCategory("Talous", 0);
        // The title list must equal the one before the move, so index 0 did not place the tab
        // ahead of the fixed tabs.
        assertEquals(nextStart, titles(next));

        // A second long press on the same row now offers removal.
        assertEquals(activity.getString(R.string.category_remove_tab), toggleTab(front, talous));
        // Unpinning removes exactly one tab. The opened Talous tab stays at index 1 and is the
        // only one left.
        assertEquals(tabs.size() - 1, titles(activity).size());
        assertEquals("Talous", titles(activity).get(1));
        assertEquals(1, Collections.frequency(titles(activity), "Talous"));
        // Yet another fresh activity no longer restores the tab, so the unpin was saved too.
        assertFalse(titles(Robolectric.buildActivity(MainActivity.class).setup().get()).contains("Talous"));
    }

    @Test
    public void tagOpensAsATab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tag picker is the last page.
        int last = pages(activity).getCount() - 1;
        // Selecting the last page lets the pager attach it, and the visibility event is sent only
        // after that attach.
        pager(activity).setCurrentItem(last);
        NewsTagView picker = (NewsTagView) pages(activity).getView(last);
        waitFor(picker::isAttachedToWindow);
        windowShown(picker);
        waitFor(() -> picker.getAdapter() != null);

        row(picker, indexOf(picker.getTags().size(), i -> picker.getTags().get(i).getName(), "Leijonat")).performClick();
        // The tag's tab takes the picker's old index, and the picker moves to last + 1.
        assertEquals("#Leijonat", titles(activity).get(last));
        assertTrue(pages(activity).getView(last + 1) instanceof NewsTagView);
        // Selection of the new tab may happen after the click returns, so it is polled.
        waitFor(() -> pager(activity).getCurrentItem() == last);
        List<String> shown = news((NewsItemView) pages(activity).getView(last));
        assertTrue(shown.contains("Leijonat voitti Ruotsin jatkoajalla"));
        assertFalse(shown.contains("Sähkön hinta nousee huomenna"));
    }

    @Test
    public void tickerShowsWhenTheServerHasOneAndItsLinkOpens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View strip = activity.findViewById(R.id.tickerBoxLayout);
        // The strip turns visible only after the server's ticker has loaded.
        waitFor(() -> strip.getVisibility() == View.VISIBLE);
        TextView text = strip.findViewById(R.id.tickerTextView);
        assertEquals("Vaalivalvojaiset suorana lähetyksenä tänä iltana", text.getText().toString());
        // The click must start an ACTION_VIEW intent for the ticker's link; getNextStartedActivity
        // takes that intent off the queue.
        text.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://uutiset.example/vaalivalvojaiset", opened.getDataString());
        // A later ticker without a link leaves the text without one.
        Ticker plain = new Ticker();
        plain.setText("Ei linkkiä");
        ((TickerLayout) strip).show(plain);
        text.performClick();
        // Null means no activity started after the earlier intent was consumed, so the click did
        // nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Served data whose only ticker is for the web: no strip.
        Path data = Files.createTempDirectory("news");
        // Every file from the default data directory is copied, so the new data differs only in
        // tickers.json.
        for (Path file : Files.newDirectoryStream(Paths.get("stubs/data/news"))) {
            Files.copy(file, data.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Overwrites the copied tickers with a single ticker whose devices list holds only web.
        Files.writeString(data.resolve("tickers.json"), "{\"data\": [{\"id\": 3, \"text\": \"Vain verkossa\", \"devices\": [\"web\"]}]}");
        // The old server is stopped first because the new one binds the same port.
        news.stop();
        // The property is set only around start and cleared in finally, so later tests get the
        // default data even if start throws.
        System.setProperty("news.data", data.toString());
        try {
            news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
        } finally {
            System.clearProperty("news.data");
        }
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for tab 1's news shows that the new activity has loaded from the restarted
        // server.
        news((NewsItemView) pages(next).getView(1));
        // A fixed pause, then idling the main looper, gives the ticker request time to answer and
        // its callback time to run. Without this, GONE could be read before the response arrives.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, next.findViewById(R.id.tickerBoxLayout).getVisibility());
    }
}
