/*
 * Exercises the TV guide screens against a local news server started for each test. open builds
 * TvActivity and polls until it has three fixed tabs plus the expected channel tabs, and the tab
 * in question holds real rows. The other helpers read tab titles, heading rows and titled rows
 * from the pager's list pages. Several tests first set the preference for showing paid channels or
 * the saved channel order, because the guide reads these when it builds its tabs.
 */
package com.garrevik.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garrevik.android.TestSupport.editAnswers;
import static com.garrevik.android.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.R;
import com.garrevik.android.activity.MainActivity;
import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.model.tv.TVCategory;
import com.garrevik.android.model.tv.TvInfo;
import com.garrevik.android.util.TimeStampService;
import com.garrevik.android.view.DynamicListView;
import com.garrevik.android.view.TabbedViewInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import servers.news.NewsApiServer;

/** The TV guide against the news stand-in's tv.json: channels 1-3 free, 4 and 5 paid. */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {

    private NewsApiServer news;

    @Before
    public void startServer() throws Exception {
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        news.stop();
    }

    /**
     * Pages are looked up through the pager's adapter each time, so a call always sees the current
     * tab set.
     */
    private static ViewPagerAdapter pages(TvActivity activity) {
        return (ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
    }

    private static List<String> titles(TvActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages(activity).getCount(); i++) {
            titles.add(pages(activity).getPageTitle(i).toString());
        }
        return titles;
    }

    /** Opens the guide and waits for its channel tabs and for the tab at index to fill. */
    private static TvActivity open(int channelTabs, int index) throws Exception {
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        // The three fixed tabs are two category tabs and the "now" tab. For example, open(3, 2)
        // waits for six tabs and for tab 2 to hold data.
        waitFor(() -> pages(activity).getCount() == 3 + channelTabs && !loading(activity, index));
        return activity;
    }

    private static boolean loading(TvActivity activity, int index) {
        ListView list = (ListView) pages(activity).getView(index);
        // A list counts as loading while it is empty or while its first row is neither a programme
        // nor a category item.
        return list.getAdapter().getCount() == 0 || !(list.getAdapter().getItem(0) instanceof TvInfo
                || list.getAdapter().getItem(0) instanceof TVCategory);
    }

    /** The heading rows of a TvItemAdapter list. */
    private static List<String> headings(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TvInfo row = (TvInfo) list.getAdapter().getItem(i);
            // Only heading rows are collected; in the "now" tab these are channel names, and in a
            // channel tab they are day labels.
            if (row.isHeading) {
                out.add(row.heading);
            }
        }
        return out;
    }

    private static int rowTitled(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((TvInfo) list.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        // Returns -1 when no row has the title.
        return -1;
    }

    private static List<String> categoryTitles(TvActivity activity, int tab) {
        ListView list = (ListView) pages(activity).getView(tab);
        // Row 0 of a category tab must be its heading, so titles are read from row 1 on.
        assertTrue(((TVCategory) list.getAdapter().getItem(0)).isHeading);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            out.add(((TVCategory) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }

    @Test
    public void drawerOpensTheGuideWithNowChannelAndCategoryTabs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Every drawer entry whose label contains "tv" is clicked, not just the first.
            if (drawer.getAdapter().getItem(i).toString().toLowerCase().contains("tv")) {
                drawer.performItemClick(null, i, i);
            }
        }
        assertEquals(TvActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TvActivity activity = open(3, 2);
        assertEquals(List.of("Urheilu", "Elokuvat", "Nyt", "TV Yksi", "TV Kaksi", "Kolmonen"), titles(activity));
        // The guide opens on the "now" tab, at index 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        ListView now = (ListView) pages(activity).getView(2);
        assertEquals(List.of("TV Yksi", "TV Kaksi", "Kolmonen"), headings(now));
        View heading = now.getAdapter().getView(0, null, now);
        assertEquals("TV Yksi", ((TextView) heading.findViewById(R.id.tv_list_heading)).getText().toString());
        View program = now.getAdapter().getView(1, null, now);
        // Programme times are two digits, a dot and two digits, such as 21.30.
        assertTrue(((TextView) program.findViewById(R.id.tv_list_program_time)).getText().toString().matches("\\d\\d\\.\\d\\d"));

        // Category tabs fill separately from the "now" tab, so they are awaited before being read.
        waitFor(() -> !loading(activity, 0) && !loading(activity, 1));
        // tomorrow's whole day is always listed
        assertTrue(categoryTitles(activity, 0).contains("Jalkapallo: Cupin finaali"));
        assertTrue(categoryTitles(activity, 1).contains("Tuntematon tie"));
        // Paid channels are hidden by default, so a film on one is left out of the film tab.
        assertFalse(categoryTitles(activity, 1).contains("Viimeinen juna")); // on a paid channel
        ListView movies = (ListView) pages(activity).getView(1);
        // Row 1 is the first film, as row 0 is the heading.
        View movie = movies.getAdapter().getView(1, null, movies);
        assertEquals(((TVCategory) movies.getAdapter().getItem(1)).getRatingImdb(),
                ((TextView) movie.findViewById(R.id.tv_list_program_imdb)).getText().toString());
    }

    @Test
    public void paidChannelsShowOnlyWhenChosen() throws Exception {
        // With paid channels shown, two more channel tabs appear, so open waits for eight tabs.
        // Indices 3 to 7 hold the five channels.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_paid_channels", true).commit();
        TvActivity activity = open(5, 2);
        List<String> channels = List.of("TV Yksi", "TV Kaksi", "Kolmonen", "Elokuvakanava", "Urheilu+");
        assertEquals(channels, titles(activity).subList(3, 8));
        assertEquals(channels, headings((ListView) pages(activity).getView(2)));
    }

    @Test
    public void cachedChannelsGiveWayToTheFetchedOnes() throws Exception {
        TvActivity activity = open(3, 2);
        TvChannels channels = new TvChannels(activity);
        // The first open has already written a channel cache, which this separate instance can
        // read.
        assertTrue(channels.readFromCache());
        waitFor(() -> pages(activity).getCount() > 6);
        assertEquals(3, channels.getChannels().size());
    }

    @Test
    public void channelTabListsProgrammesByDayAndAProgrammesLinksOpen() throws Exception {
        TvActivity activity = open(3, 3);
        ListView channel = (ListView) pages(activity).getView(3);
        TimeStampService time = new TimeStampService();
        long today = System.currentTimeMillis() / 1000;
        // Day headings come from second timestamps; 24 * 3600 seconds later gives tomorrow's
        // label, so a channel tab lists two days.
        assertEquals(List.of(time.getDayAndDate(today), time.getDayAndDate(today + 24 * 3600)), headings(channel));

        int row = rowTitled(channel, "Tuntematon tie");
        // Clicking a programme row opens an info dialog whose description arrives later, hence the
        // wait.
        channel.performItemClick(null, row, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView description = dialog.findViewById(R.id.tv_info_description);
        waitFor(() -> description.getText().toString().startsWith("Kaksi veljest"));
        assertEquals("22.00", ((TextView) dialog.findViewById(R.id.tv_info_start)).getText().toString());
        int[] buttons = {R.id.tv_info_imdb, R.id.tv_info_rotten_tomatoes, R.id.tv_info_wikipedia};
        String[] texts = {"IMDb 7.4", "RT 88%", "Wikipedia"};
        String[] links = {"https://imdb.example/title/tt0000101", "https://rt.example/m/tuntematon_tie",
                "https://wiki.example/Tuntematon_tie"};
        for (int i = 0; i < buttons.length; i++) {
            TextView button = dialog.findViewById(buttons[i]);
            assertEquals(texts[i], button.getText().toString());
            button.performClick();
            // Each click starts one view intent, and getNextStartedActivity consumes it, so each
            // pass reads the intent from its own button.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(links[i], opened.getDataString());
        }
    }

    @Test
    public void aProgrammeWithoutStartTimeIsListedWithoutOne() throws Exception {
        // The stand-in's channel lists with the first programme's start time left out.
        Runnable restore = editAnswers("/tv/list/", body -> body.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":null"));
        try {
            ListView channel = (ListView) pages(open(3, 3)).getView(3);
            assertEquals(new TimeStampService().getDayAndDate(System.currentTimeMillis() / 1000), headings(channel).get(0));
            // Row 1 is the first programme after today's heading; without a timestamp its time is
            // an empty string.
            assertEquals("", ((TvInfo) channel.getAdapter().getItem(1)).getTime());
        } finally {
            restore.run();
        }
    }

    @Test
    public void draggedChannelOrderIsKeptAndTheGuideShowsIt() throws Exception {
        // The paid channel 4, not listed while paid ones are hidden, was ordered first.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_tv_channels", "[4]").commit();
        ActivityController<TvTabsActivity> settings = Robolectric.buildActivity(TvTabsActivity.class).setup();
        DynamicListView list = settings.get().findViewById(R.id.listview_selected_tabs);
        // Only the three free channels are listed, since paid ones stay hidden.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);

        View first = list.getChildAt(0);
        // The drag starts at the middle of the first row and ends 1.6 row heights down, past the
        // middle of the second row. With 100-pixel rows, it goes from 50 to 160.
        float from = first.getHeight() / 2f, to = first.getHeight() * 1.6f;
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        // The long click must be accepted for the following move to drag the row.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, to, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, to, 0));
        settings.get().finish();
        // The activity is finished and then taken through pause, stop and destroy, so the order it
        // saves on leaving is written before the preference is read.
        settings.pause().stop().destroy();
        // The hidden channel 4 keeps its first place, the first two visible channels swap, and ids
        // are now stored as strings.
        assertEquals("[\"4\",\"2\",\"1\",\"3\"]", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("pref_tv_channels", null));

        TvActivity activity = open(3, 2);
        // The guide's channel tabs follow the saved order, skipping the hidden paid channel.
        assertEquals(List.of("TV Kaksi", "TV Yksi", "Kolmonen"), titles(activity).subList(3, 6));
    }

    @Test
    public void refreshReloadsTheTabWithTheSpinner() throws Exception {
        TvActivity activity = open(3, 0);
        // The test waits until no tab is still updating, so the refresh below starts from an idle
        // state.
        waitFor(() -> pages(activity).getViews().stream().noneMatch(v -> ((TabbedViewInterface) v).isUpdating()));
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        // No spinner is attached to the refresh item before a refresh.
        assertNull(refresh.getActionView());
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        ListView sports = (ListView) pages(activity).getView(0);
        // The list's adapter is kept so that its replacement can be detected.
        Adapter before = sports.getAdapter();

        assertTrue(activity.onOptionsItemSelected(refresh));
        // Selecting refresh puts a spinner action view on the item.
        assertNotNull(refresh.getActionView());
        // Done means the tab has a new adapter and the spinner is removed again.
        waitFor(() -> sports.getAdapter() != before && refresh.getActionView() == null);
        assertTrue(categoryTitles(activity, 0).contains("Jalkapallo: Cupin finaali"));
    }
}
