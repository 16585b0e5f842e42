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

import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.adapter.ViewPagerAdapter;
import com.garrevik.android.alma.CMPWebViewActivity;
import com.garrevik.android.tv.TvTabsActivity;
import com.garrevik.android.view.NewsItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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

    private NewsApiServer news;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        news.stop();
    }

    /** The preference row of the settings list holding a view with this id (and this title, if given). */
    static View row(SettingsActivity activity, int id, String title) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(android.R.id.title);
            if (row.findViewById(id) != null && (title == null || t != null && title.contentEquals(t.getText()))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** Fills the open login dialog and presses its login button. */
    static void logIn(String user, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.profile_login_id)).setText(user);
        ((EditText) dialog.findViewById(R.id.profile_login_password)).setText(password);
        dialog.findViewById(R.id.profile_login_button).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginRowLogsInStoresTheProfileAndLogsOut() throws Exception {
        SettingsActivity activity = open();
        String loginTitle = activity.getString(R.string.profile_login_logged_in);
        TextView rowText = row(activity, R.id.settings_proflie_login_title, null).findViewById(R.id.settings_proflie_login_title);
        assertEquals(loginTitle, rowText.getText().toString());

        row(activity, R.id.settings_proflie_login_title, null).performClick();
        logIn("maija", "kissa123");
        waitFor(() -> prefs.getString("pref_my_profile_name", null) != null);

        assertTrue(prefs.getString("pref_login_token", "").length() > 0);
        assertEquals("Maija Meikäläinen", prefs.getString("pref_my_profile_name", null));
        assertEquals("maija@example.com", prefs.getString("pref_my_profile_email", null));
        assertEquals(2, prefs.getStringSet("pref_profile_whitelist", null).size());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        rowText = row(activity, R.id.settings_proflie_login_title, null).findViewById(R.id.settings_proflie_login_title);
        assertEquals(activity.getString(R.string.profile_login_logged_out), rowText.getText().toString());

        // A tap while logged in logs out.
        row(activity, R.id.settings_proflie_login_title, null).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(prefs.getString("pref_login_token", null));
        assertNull(prefs.getString("pref_my_profile_name", null));
        assertNull(prefs.getStringSet("pref_profile_whitelist", null));
        assertEquals(loginTitle, rowText.getText().toString());
    }

    @Test
    public void loginErrorsSayWhatWentWrongAndOfferThePasswordReset() throws Exception {
        SettingsActivity activity = open();
        View loginRow = row(activity, R.id.settings_proflie_login_title, null);
        String error = activity.getString(R.string.common_error) + ":";

        loginRow.performClick();
        logIn("maija", "väärä");
        waitFor(() -> (error + activity.getString(R.string.profile_login_error_auth)).equals(toast()));

        loginRow.performClick();
        logIn("matti", "hiiri789");
        waitFor(() -> (error + activity.getString(R.string.profile_login_error_not_verified)).equals(toast()));

        loginRow.performClick();
        logIn("olli", "lintu000");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.profile_login_info_password_reset).equals(toast()));
        assertEquals(java.util.List.of("olli"), news.passwordResets());
        assertFalse(prefs.contains("pref_login_token") && prefs.getString("pref_login_token", "").length() > 0);
    }
}
