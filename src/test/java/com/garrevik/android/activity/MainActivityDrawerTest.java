/*
 * Tests MainActivity under Robolectric with a NewsApiServer per test and the default shared
 * preferences, which the app reads and writes for the tutorial and the review prompt. Tests
 * control the first-run tutorial by setting pref_has_tutorial_done before launch. They check the
 * review prompt through the launch count and dates the app stores. The location test also starts a
 * GeoApiServer and swaps IAB's static preferences. It restores them and clears LocationManager's
 * singleton in finally.
 */
package com.garrevik.android.activity;

import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrevik.android.R;
import com.garrevik.android.alma.IAB;
import com.garrevik.android.alma.LocationManager;
import com.garrevik.android.tv.TvActivity;
import com.garrevik.android.view.TutorialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import servers.geo.GeoApiServer;
import servers.news.NewsApiServer;

/** The main screen's drawer, first-run tutorial, review prompt, location and screen-off reload. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {

    private NewsApiServer news;
    private Application app;
    /**
     * The current test's preferences; they are fetched in setUp because each test has its own
     * application.
     */
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopServer() {
        news.stop();
    }

    /**
     * setup runs the activity through create, start and resume, so dialogs shown at start-up are
     * there when it returns.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Keeps only the tutorial dialogs among those Robolectric recorded as shown in this test.
     */
    private List<TutorialDialog> tutorialsShown() {
        List<TutorialDialog> shown = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TutorialDialog) {
                shown.add((TutorialDialog) dialog);
            }
        }
        return shown;
    }

    @Test
    public void drawerOpensTvWeatherFeedbackAndTheTutorial() {
        // With the tutorial marked done, launch shows none and the later count starts at zero.
        prefs.edit().putBoolean("pref_has_tutorial_done", true).commit();
        MainActivity activity = launch();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        Class<?>[] opened = {TvActivity.class, WeatherActivity.class, FeedbackActivity.class};
        // Drawer positions 0 to 2 each start one activity, read back in order.
        for (int i = 0; i < opened.length; i++) {
            drawer.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(opened[i].getName(), started.getComponent().getClassName());
        }
        assertTrue(tutorialsShown().isEmpty());
        // Position 3 opens the tutorial dialog instead of an activity.
        drawer.performItemClick(null, 3, 3);
        assertEquals(1, tutorialsShown().size());
        assertTrue(tutorialsShown().get(0).isShowing());
    }

    @Test
    public void firstRunShowsTheTutorialOnceAndTheReviewIsAskedOnceAfterFiveLaunchesOrSevenDays() {
        // First launch, with no flag stored, shows the tutorial.
        launch();
        assertEquals(1, tutorialsShown().size());
        // Cancelling the tutorial and then running the looper is what stores the done flag.
        tutorialsShown().get(0).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("pref_has_tutorial_done", false));
        launch();
        // Still one, so the second launch showed no tutorial.
        assertEquals(1, tutorialsShown().size());
        // Each launch adds one to the count: two launches give 2.
        assertEquals(2, prefs.getInt("review_launch_count", 0));
        // Zero means the review has not been asked for yet.
        assertEquals(0, prefs.getLong("review_last_review_date", 0));

        // With the count at 4, this launch makes it 5, and the review is asked for and its time
        // stored.
        prefs.edit().putInt("review_launch_count", 4).commit();
        launch();
        long asked = prefs.getLong("review_last_review_date", 0);
        assertNotEquals(0, asked);
        // The count is reset to 0, and this launch leaves the stored date as it was.
        prefs.edit().putInt("review_launch_count", 0).commit();
        launch();
        assertEquals(asked, prefs.getLong("review_last_review_date", 0));

        // 8 × 24 × 3600 × 1000 ms puts the first launch eight days back. With no review date and a
        // count of 0, the next launch asks on elapsed time alone.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        prefs.edit().remove("review_last_review_date").putInt("review_launch_count", 0)
                .putLong("review_first_launch_date", eightDaysAgo).commit();
        launch();
        assertNotEquals(0, prefs.getLong("review_last_review_date", 0));
    }

    @Test
    public void locationAsksWithARationaleAndAFixReachesTheLocationManagerAndTheBroadcast() throws Exception {
        // Answers the city lookup checked at the end.
        GeoApiServer geo = GeoApiServer.start(GeoApiServer.DEFAULT_PORT);
        // Kept so finally can put it back.
        SharedPreferences iabPrefs = ReflectionHelpers.getStaticField(IAB.class, "sp");
        try {
            // Consent to precise location (CMP special feature 1). IAB holds the preferences it
            // got at class loading, which Robolectric replaces with each test's application.
            ReflectionHelpers.setStaticField(IAB.class, "sp", prefs);
            prefs.edit().putBoolean("pref_has_tutorial_done", true)
                    .putString(IAB.TCFCustomKeys.CurrentState.getKey(), "{\"specialFeatures\": {\"1\": true}}").commit();
            // An array, so the anonymous receiver can write both values back.
            double[] broadcast = new double[2];
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcast[0] = intent.getDoubleExtra(MainBaseActivity.EXTRA_LAT, 0);
                    broadcast[1] = intent.getDoubleExtra(MainBaseActivity.EXTRA_LON, 0);
                }
            }, new IntentFilter(MainBaseActivity.LOCATION_UPDATE_INTENT));

            MainActivity activity = launch();
            // With consent given, launch shows the rationale before asking for the permission.
            AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.permission_location_rationale),
                    shadowOf(rationale).getMessage().toString());
            // Pressing the positive button and idling makes the activity request coarse location.
            rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);

            // The fix is set in the system location service before the grant, so a location is
            // there when the result is handled.
            Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(60.45);
            fix.setLongitude(22.27);
            fix.setTime(System.currentTimeMillis());
            shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // Granted before the result is delivered, so a permission check made then passes.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    asked, new int[] {PackageManager.PERMISSION_GRANTED});
            // Exact equality holds because the same double values come back from the intent.
            waitFor(() -> broadcast[0] == 60.45 && broadcast[1] == 22.27);
            Location current = LocationManager.getInstance().getCurrentLocation();
            assertEquals(60.45, current.getLatitude(), 0);
            assertEquals(22.27, current.getLongitude(), 0);
            // The city arrives later, from the geo server, so it is waited for separately.
            waitFor(() -> "Turku".equals(LocationManager.getInstance().getLocationApproximationCity()));
        } finally {
            geo.stop();
            // The consent and the app-wide location would otherwise reach the next tests.
            ReflectionHelpers.setStaticField(IAB.class, "sp", iabPrefs);
            ReflectionHelpers.setStaticField(LocationManager.class, "INSTANCE", null);
        }
    }

    @Test
    public void screenOffAndBackReloadsTheActivity() {
        prefs.edit().putBoolean("pref_has_tutorial_done", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Screen off reaches the app before the activity goes through stop and restart.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // A full trip to the background and back; afterwards the activity finishes and starts a
        // new MainActivity.
        controller.pause().stop().restart().start().resume();
        MainActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        Intent reload = shadowOf(activity).getNextStartedActivity();
        assertNotNull(reload);
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
    }
}
