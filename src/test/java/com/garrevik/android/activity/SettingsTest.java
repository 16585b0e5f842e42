/*
 * Robolectric tests drive SettingsActivity against a local NewsApiServer and read the default
 * SharedPreferences to see what the screen stored. Static helpers find a laid-out list row by a
 * child view id and optional title, open the activity and drain the main looper, fill the newest
 * login dialog, and click a preference by key through the list adapter. Each test acts through the
 * UI and then uses waitFor until asynchronous login or feed results reach preferences, toasts or
 * lists. Some tests pause a MainActivity first and resume it afterwards, to see how a settings
 * change reaches the main screen.
 */
package com.garrevik.android.activity;

import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.core.app.NavUtils;
import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.alma.CMPWebViewActivity;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.tv.TvTabsActivity;
import com.garrevik.android.view.NewsItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.garrevik.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.news.NewsApiServer;

/** The settings screen: login row, profiles, theme, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new server is started before each test and stopped after it, so no test sees requests or
     * records left by an earlier one.
     */
    private NewsApiServer news;
    /**
     * The application's default preferences, the store the screens write to, so results are read
     * here and not from views.
     */
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Stopping after every test frees the fixed port for the next test's start.
        news.stop();
    }

    /** The preference row of the settings list holding a view with this id (and this title, if given). */
    static View row(SettingsActivity activity, int id, String title) {
        // Only rows currently laid out as children of the ListView are searched, not every adapter
        // item. A row must hold a view with the id, and when a title is given it must also have an
        // android.R.id.title view whose text matches. Both profile rows hold a profile_checkbox,
        // so the title is what tells them apart.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(android.R.id.title);
            if (row.findViewById(id) != null && (title == null || t != null && title.contentEquals(t.getText()))) {
                return row;
            }
        }
        // Fails the test, naming the title it looked for (null when only the id was given).
        throw new AssertionError("no row " + title);
    }

    static SettingsActivity open() {
        // setup() runs the activity through create, start and resume; idling the main looper then
        // runs work posted during those steps, before a test looks at the list.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** Fills the open login dialog and presses its login button. */
    static void logIn(String user, String password) {
        // Uses the newest dialog Robolectric has seen, so the caller must first click whatever
        // opens the login dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.profile_login_id)).setText(user);
        ((EditText) dialog.findViewById(R.id.profile_login_password)).setText(password);
        // The login request runs asynchronously, so callers wait on preferences or toasts
        // afterwards instead of asserting at once.
        dialog.findViewById(R.id.profile_login_button).performClick();
    }

    private static String toast() {
        // Text of the newest toast, or null when none has been shown; the waits below poll it.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginRowLogsInStoresTheProfileAndLogsOut() throws Exception {
        SettingsActivity activity = open();
        // Before login the row shows the profile_login_logged_in string; the test expects it to
        // switch to profile_login_logged_out after login and back after logout.
        String loginTitle = activity.getString(R.string.profile_login_logged_in);
        TextView rowText = row(activity, R.id.settings_proflie_login_title, null).findViewById(R.id.settings_proflie_login_title);
        assertEquals(loginTitle, rowText.getText().toString());

        row(activity, R.id.settings_proflie_login_title, null).performClick();
        logIn("maija", "kissa123");
        // The profile name serves as the signal that the login result has reached preferences; the
        // token, email and whitelist are only checked after it.
        waitFor(() -> prefs.getString("pref_my_profile_name", null) != null);

        // Only a non-empty token is required; its value comes from the server.
        assertTrue(prefs.getString("pref_login_token", "").length() > 0);
        assertEquals("Maija Meikäläinen", prefs.getString("pref_my_profile_name", null));
        assertEquals("maija@example.com", prefs.getString("pref_my_profile_email", null));
        // The whitelist is a string set, and the server's answer for this account gives it two
        // entries.
        assertEquals(2, prefs.getStringSet("pref_profile_whitelist", null).size());
        // Idling lets the list rebind, and the row is looked up again because the view fetched
        // earlier may no longer be the one that is shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        rowText = row(activity, R.id.settings_proflie_login_title, null).findViewById(R.id.settings_proflie_login_title);
        assertEquals(activity.getString(R.string.profile_login_logged_out), rowText.getText().toString());

        // A tap while logged in logs out.
        row(activity, R.id.settings_proflie_login_title, null).performClick();
        // Logout needs only an idle main looper, with no waitFor, and it removes the token, the
        // name and the whitelist.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(prefs.getString("pref_login_token", null));
        assertNull(prefs.getString("pref_my_profile_name", null));
        assertNull(prefs.getStringSet("pref_profile_whitelist", null));
        // The title view fetched after login is checked again, so the change must reach that same
        // view.
        assertEquals(loginTitle, rowText.getText().toString());
    }

    @Test
    public void loginErrorsSayWhatWentWrongAndOfferThePasswordReset() throws Exception {
        // Three accounts give three server answers: a wrong password, an unverified account, and
        // one that leads to a dialog offering a password reset.
        SettingsActivity activity = open();
        View loginRow = row(activity, R.id.settings_proflie_login_title, null);
        // The expected toast joins common_error, a colon and the specific message with no space,
        // for example "Error:" followed by the auth message if common_error were "Error".
        String error = activity.getString(R.string.common_error) + ":";

        // Each attempt clicks the row again so that a fresh login dialog becomes the latest one
        // for logIn to fill.
        loginRow.performClick();
        logIn("maija", "väärä");
        waitFor(() -> (error + activity.getString(R.string.profile_login_error_auth)).equals(toast()));

        loginRow.performClick();
        logIn("matti", "hiiri789");
        waitFor(() -> (error + activity.getString(R.string.profile_login_error_not_verified)).equals(toast()));

        loginRow.performClick();
        logIn("olli", "lintu000");
        // ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise the progress
        // shown during login would pass for the reset question.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button sends the reset request, and its success shows the password_reset
        // info toast.
        waitFor(() -> activity.getString(R.string.profile_login_info_password_reset).equals(toast()));
        // The server records the user ids of the reset requests it got, here exactly one, for the
        // third account.
        assertEquals(java.util.List.of("olli"), news.passwordResets());
        // None of the three failed logins may leave a non-empty token behind.
        assertFalse(prefs.contains("pref_login_token") && prefs.getString("pref_login_token", "").length() > 0);
    }

    /** Clicks the settings list entry of this preference key, as a tap on its row does. */
    static void click(SettingsActivity activity, String key) {
        // Unlike row(), this walks adapter items rather than laid-out children, so entries that
        // are off screen are found too. performItemClick gets a null view plus the position and
        // the adapter's id, so the list's item-click handling works from the position.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails the test when no Preference item has the key.
        throw new AssertionError("no preference " + key);
    }

    private static NewsItemView tab(MainActivity main, int title) {
        // Searches the pages of the main ViewPager for a NewsItemView whose title equals the
        // string; null means the tab is absent, which tests assert directly.
        for (View page : ((ViewPagerAdapter) ((ViewPager) main.findViewById(R.id.main_viewpager)).getAdapter()).getViews()) {
            if (page instanceof NewsItemView && ((NewsItemView) page).getTitle().equals(main.getString(title))) {
                return (NewsItemView) page;
            }
        }
        return null;
    }

    private static List<String> titles(NewsItemView view) {
        List<String> out = new ArrayList<>();
        // Returns an empty list while the view has no adapter yet, so waits can poll it safely.
        // Each entry is the title, a space and the info, and a null info yields a trailing "
        // null".
        for (int i = 0; view.getNewsItemAdapter() != null && i < view.getNewsItemAdapter().getCount(); i++) {
            out.add(view.getNewsItemAdapter().getItem(i).getTitle() + " " + view.getNewsItemAdapter().getItem(i).getInfo());
        }
        return out;
    }

    @Test
    public void myProfileNeedsALoginAndBringsTheMyListTab() throws Exception {
        // The main screen is checked for the absence of the My list tab and then paused and
        // stopped, so that it can be restarted after the setting changes.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        assertNull(tab(main, R.string.view_title_my_list));
        mainController.pause().stop();

        SettingsActivity activity = open();
        View myProfile = row(activity, R.id.profile_checkbox, activity.getString(R.string.pref_my_profile));
        ((CheckBox) myProfile.findViewById(R.id.profile_checkbox)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("pref_my_profile", false));
        logIn("maija", "kissa123");
        waitFor(() -> prefs.getBoolean("pref_my_profile", false) && prefs.contains("pref_my_profile_name"));

        // Restarting and resuming brings the paused main screen back, and after the login it has
        // the My list tab.
        mainController.restart().resume();
        NewsItemView myList = tab(main, R.string.view_title_my_list);
        // The profile's own feed shows only in its list, each item once however many loads overlap.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) RESTClient.getInstance().getRestAdapter().callFactory()).dispatcher();
        waitFor(() -> calls.runningCallsCount() == 0 && titles(myList).stream().anyMatch(t -> t.startsWith("Kotiblogi:")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Rows whose info printed as "null" are dropped. The rest must be distinct, so the size of
        // a HashSet must equal the size of the list, and the message prints the list.
        List<String> items = titles(myList).stream().filter(t -> !t.endsWith(" null")).collect(Collectors.toList());
        assertEquals(items.toString(), new HashSet<>(items).size(), items.size());
    }

    @Test
    public void readymadeProfileBlacklistFiltersTheNews() throws Exception {
        // The readymade checkbox is enabled first; its select-profile button then opens a list
        // dialog of the profiles the server offers.
        SettingsActivity activity = open();
        View readymade = row(activity, R.id.profile_checkbox, activity.getString(R.string.pref_readymade_profile));
        ((CheckBox) readymade.findViewById(R.id.profile_checkbox)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        row(activity, R.id.profile_checkbox, activity.getString(R.string.pref_readymade_profile))
                .findViewById(R.id.profile_checkbox_select_profile_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        // Choosing the first item stores that profile's name and its blacklist of category ids.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Ei urheilua", prefs.getString("pref_readymade_profile_name", null));
        // The blacklist holds the category ids as strings, here the single id "4".
        assertEquals(Set.of("4"), prefs.getStringSet("pref_readymade_profile_blacklist", null));
        // The list hands the readymade row to my profile: binding it leaves the readymade choice.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        settings.findPreference("pref_my_profile").getView(row(activity, R.id.profile_checkbox,
                activity.getString(R.string.pref_readymade_profile)), activity.findViewById(android.R.id.list));
        assertTrue(prefs.getBoolean("pref_readymade_profile", false));

        // A new main screen reads the stored blacklist, and its latest-news tab is made the
        // current page so that it loads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewsItemView latest = tab(main, R.string.view_title_new);
        ViewPager pager = main.findViewById(R.id.main_viewpager);
        pager.setCurrentItem(((ViewPagerAdapter) pager.getAdapter()).getViews().indexOf(latest));
        // More than five items are awaited so that the filter is checked on a filled list and not
        // on an empty one.
        waitFor(() -> titles(latest).size() > 5);
        for (String item : titles(latest)) {
            assertFalse(item, item.contains("Urheilu") || item.contains("Jääkiekko") || item.contains("Jalkapallo"));
        }
    }

    @Test
    public void darkThemeRestartsSettingsAndTextSizeRecreatesTheMainScreen() {
        // The main screen is started and then stopped in the background, so that resuming it later
        // shows how it reacts to the changed settings.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        mainController.pause().stop();

        SettingsActivity activity = open();
        ((ListPreference) ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("pref_content_size")).setValue("big");
        click(activity, "pref_dark_theme");
        // The click turns dark theme off; the default of true in the read shows that false was
        // stored.
        assertFalse(prefs.getBoolean("pref_dark_theme", true));
        // Settings finishes itself and starts a new SettingsActivity to apply the theme.
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // On resume the main screen finishes and starts itself again. The new instance, built from
        // that intent, uses CustomThemeHoloLightBig because dark theme is off and the size is big.
        MainActivity main = mainController.restart().resume().get();
        assertTrue(main.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(R.style.CustomThemeHoloLightBig, again.getThemeResId());
    }

    @Test
    public void tvChannelsAndConsentOpenTheirScreensAndUpGoesToTheMainScreen() {
        SettingsActivity activity = open();
        // Each click starts a screen; getNextStartedActivity takes the intents in the order they
        // were started.
        click(activity, "tv_channel_tab");
        assertEquals(TvTabsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "update_gdpr_consent");
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CMPWebViewActivity.class.getName(), consent.getComponent().getClassName());
        // The consent screen must be started with its back option enabled.
        assertTrue(consent.getBooleanExtra(CMPWebViewActivity.EXTRA_SHOULD_ENABLE_BACK, false));
        // Up goes to the parent the manifest names (without one, NavUtils throws).
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(activity));
    }
}
