/*
 * Logs in through RESTClient against a local news server, stores the returned JWT in preferences,
 * and then drives ProfileSettingActivity under Robolectric. Each change made on a tab is checked
 * by polling the server's copy of the profile with getUser until a predicate over one of its lists
 * holds, so the tests follow the round trip and not just the screen. The page helper selects a
 * pager index and idles the main looper before returning that page's view. The tests cover
 * category, source and tag toggles, word filters, custom feeds and help, a source answer holding
 * one unnamed source, and a word added after a failed profile load.
 */
package com.garrevik.android.activity;

import static com.garrevik.android.TestSupport.editAnswers;
import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.Profile;
import com.garrevik.android.model.Source;
import com.garrevik.android.net.RESTClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import servers.news.NewsApiServer;

/** The profile editor's five tabs, logged in as maija: each change reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingTest {

    private NewsApiServer news;
    private String token;

    @Before
    public void logIn() throws Exception {
        // Started before the login call, since that call goes to this server.
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
        Map<String, String> login = new LinkedHashMap<>();
        login.put("username", "maija");
        login.put("password", "kissa123");
        // execute() runs synchronously on the test thread. Retrofit's body() is null for a
        // non-success response, so a failed login throws here.
        token = RESTClient.getInstance().getMethods().login(Constants.API_KEY, login).execute().body().getJwt();
        // Stored under pref_login_token so every activity built afterwards acts for the logged-in
        // user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_login_token", token).commit();
    }

    @After
    public void stopServer() {
        news.stop();
    }

    private Profile serverProfile() {
        try {
            // A fresh getUser call with empty parameters on every poll. Network errors become an
            // AssertionError that fails the test.
            return RESTClient.getInstance().getMethods().getUser(Constants.API_KEY, token, new LinkedHashMap<>())
                    .execute().body().getProfile();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private <T> void waitForServer(Function<Profile, List<T>> list, Predicate<List<T>> done) throws Exception {
        // Each poll fetches the whole profile again. For example, list = getCategoryWhitelist and
        // done = "ids contain 3" keeps polling until the server has stored the whitelist click.
        waitFor(() -> done.test(list.apply(serverProfile())));
    }

    private static List<Integer> categoryIds(List<Category> list) {
        return list.stream().map(Category::getId).collect(Collectors.toList());
    }

    private static View page(ProfileSettingActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.profile_setting_view_pager);
        // Selecting the page and then idling lets the pager finish its pending main-thread work
        // before the view is read.
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return ((com.garrevik.android.adapter.ViewPagerAdapter) pager.getAdapter()).getView(index);
    }

    private static int group(ExpandableListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Object g = adapter.getGroup(i);
            // Groups that are not a Category are compared against null, so they never match a
            // name.
            if (name.equals(g instanceof Category ? ((Category) g).getProperName() : null)) {
                return i;
            }
        }
        throw new AssertionError("no group " + name);
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) throws Exception {
        // findViewHolderForAdapterPosition returns null until the list has laid out that position,
        // so it is polled.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void categorySourceAndTagListsReachTheServer() throws Exception {
        ProfileSettingActivity activity = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        ExpandableListView categories = (ExpandableListView) page(activity, 0);
        waitFor(() -> categories.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = categories.getExpandableListAdapter();
        // getGroupView with a null convertView builds a new row bound to that group, so its icon
        // can be clicked without the list laying the row out.
        View talous = adapter.getGroupView(group(adapter, "Talous"), false, null, categories);
        talous.findViewById(R.id.icon_toggle_whitelist).performClick();
        // Waits for id 3, the id this test pairs with Talous; the later wait uses 6 for Viihde.
        waitForServer(Profile::getCategoryWhitelist, l -> categoryIds(l).contains(3));
        View viihde = adapter.getGroupView(group(adapter, "Viihde"), false, null, categories);
        viihde.findViewById(R.id.icon_toggle_blacklist).performClick();
        waitForServer(Profile::getCategoryBlacklist, l -> categoryIds(l).contains(6));

        // Sources: "Päivälehti" is the first of the group O - S (index 3).
        ExpandableListView sources = (ExpandableListView) page(activity, 1);
        waitFor(() -> sources.getExpandableListAdapter() != null);
        // Child 0 of group 3 is the source row; clicking its blacklist icon should put source id 2
        // on the server's blacklist.
        sources.getExpandableListAdapter().getChildView(3, 0, false, null, sources)
                .findViewById(R.id.icon_toggle_blacklist).performClick();
        waitForServer(Profile::getSourceBlacklist, l -> l.stream().map(Source::getId).anyMatch(id -> id == 2));

        // Tags: the whitelisted tag, the header, then the others; whitelist the first other one.
        RecyclerView tags = (RecyclerView) page(activity, 2);
        // Position 2 is the first row after the header. The server's tag whitelist grows from one
        // tag to two.
        holder(tags, 2).itemView.findViewById(R.id.icon_toggle_whitelist).performClick();
        waitForServer(Profile::getTagWhitelist, l -> l.size() == 2);

        // Back on the categories tab, its next load shows what the server now holds.
        page(activity, 0);
        waitFor(() -> categories.getExpandableListAdapter() != null);
        ExpandableListAdapter a = categories.getExpandableListAdapter();
        // The groups now come from the server's data, so these flags show the earlier clicks were
        // stored.
        assertTrue(((Category) a.getGroup(group(a, "Talous"))).isInWhiteList());
        assertTrue(((Category) a.getGroup(group(a, "Viihde"))).isInBlacklist());
    }

    @Test
    public void wordFiltersAndCustomFeedsAreAddedEditedAndRemoved() throws Exception {
        ProfileSettingActivity activity = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        View words = page(activity, 3);
        RecyclerView chips = words.findViewById(R.id.settings_profile_word_filtering_word_list);
        waitFor(() -> chips.getAdapter() != null);
        ((EditText) words.findViewById(R.id.settings_profile_word_filtering_word_edit)).setText("vaalit");
        // The add button sends the word, and the server list grows from one filter to two.
        words.findViewById(R.id.settings_profile_word_filtering_word_button).performClick();
        waitForServer(Profile::getItemWordFilters, l -> l.size() == 2);
        // Closing chip 0 removes the filter that was there before, leaving only vaalit.
        holder(chips, 0).itemView.findViewById(R.id.close_button).performClick();
        waitForServer(Profile::getItemWordFilters, l -> l.size() == 1 && "vaalit".equals(l.get(0).getText()));

        View feeds = page(activity, 4);
        RecyclerView feedList = feeds.findViewById(R.id.settings_profile_custom_feed_list);
        // The list starts with exactly one feed.
        waitFor(() -> feedList.getAdapter() != null && feedList.getAdapter().getItemCount() == 1);
        ((EditText) feeds.findViewById(R.id.settings_profile_custom_feed_edit)).setText("https://pelit.example.net/feed.xml");
        feeds.findViewById(R.id.settings_profile_custom_feed_button).performClick();
        waitForServer(Profile::getCustomFeeds, l -> l.size() == 2);
        // The UI list is also awaited, since holder(feedList, 1) below needs the second row.
        waitFor(() -> feedList.getAdapter() != null && feedList.getAdapter().getItemCount() == 2);

        // The new feed's category: pick "Teknologia" from its spinner.
        Spinner spinner = holder(feedList, 1).itemView.findViewById(R.id.category_spinner);
        // The loop scans every entry and selects whichever one matches Teknologia.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("Teknologia".equals(((Category) spinner.getItemAtPosition(i)).getProperName())) {
                spinner.setSelection(i);
            }
        }
        // Idling runs the spinner's selection callback, which is what sends the category change.
        shadowOf(Looper.getMainLooper()).idle();
        // Id 5 is the one this test pairs with Teknologia.
        waitForServer(Profile::getCustomFeeds, l -> l.get(1).getCategory() != null && l.get(1).getCategory().getId() == 5);

        // Removing row 0, the original feed, leaves only the feed added above.
        holder(feedList, 0).itemView.findViewById(R.id.close_button).performClick();
        waitForServer(Profile::getCustomFeeds, l -> l.size() == 1 && l.get(0).getUrl().contains("pelit"));
        waitFor(() -> feedList.getAdapter() != null && feedList.getAdapter().getItemCount() == 1);

        // The help icon shows this tab's help image.
        Menu menu = new RoboMenu(activity);
        // The menu is built by hand so the activity can fill it. Page 4 is still current, so the
        // help expected is the feed page's image.
        activity.onCreateOptionsMenu(menu);
        menu.findItem(R.id.action_help).getActionView().performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        // getCreatedFromResId compares resource ids, not bitmaps.
        assertEquals(R.drawable.help_image_rss, shadowOf(helpImage(help).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSingleSourceWithoutANameIsListed() throws Exception {
        // editAnswers swaps the /sources/ answer for one source that has only an id. The returned
        // Runnable undoes the swap and runs in finally.
        Runnable restore = editAnswers("/sources/", body -> "[{\"id\": 5}]");
        try {
            ProfileSettingActivity activity = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
            ExpandableListView sources = (ExpandableListView) page(activity, 1);
            waitFor(() -> sources.getExpandableListAdapter() != null);
            // The unnamed source must still appear as the one child of group 0.
            assertEquals(1, sources.getExpandableListAdapter().getChildrenCount(0));
        } finally {
            restore.run();
        }
    }

    @Test
    public void aWordAddedAfterAFailedProfileLoadReachesTheServer() throws Exception {
        // A token the server does not accept, so the activity's first profile load fails.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_login_token", "vanha").commit();
        ProfileSettingActivity activity = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        View words = page(activity, 3);
        // The OkHttp dispatcher behind Retrofit is polled until no calls are running or queued, so
        // the failed load has finished before the token changes.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) RESTClient.getInstance().getRestAdapter().callFactory()).dispatcher();
        waitFor(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
        // Delivers the failed load's callbacks before the valid token is stored.
        shadowOf(Looper.getMainLooper()).idle();

        // The valid token is put back so the add request is accepted.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_login_token", token).commit();
        EditText word = words.findViewById(R.id.settings_profile_word_filtering_word_edit);
        word.setText("vaalit");
        words.findViewById(R.id.settings_profile_word_filtering_word_button).performClick();
        waitForServer(Profile::getItemWordFilters, l -> l.size() == 2);
        // Waits until the field is cleared and no call is running, then idles, so the add's
        // callbacks finish before @After stops the server.
        waitFor(() -> word.getText().length() == 0 && calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ImageView helpImage(Dialog dialog) {
        View content = ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the dialog's content frame must be the ImageView, or this cast
        // throws.
        return (ImageView) content;
    }
}
