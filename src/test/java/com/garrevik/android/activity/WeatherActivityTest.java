/*
 * Robolectric tests run WeatherActivity against a fresh local NewsApiServer per test, covering a
 * forecast from a simulated location fix, cleanup after a Play services error dialog, and a place
 * search by name. Small helpers read a TextView by id, the day pager's adapter, and the place name
 * from the window's decor view. Each test waits with waitFor for the network answer before it
 * asserts counts and formatted texts.
 */
package com.garrevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garrevik.android.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.R;
import com.garrevik.android.adapter.ViewPagerAdapter;
import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.news.NewsApiServer;

/** The weather screen: the forecast of the device's location, or of a place searched by name. */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    /**
     * Started before and stopped after every test on the fixed default port.
     */
    private NewsApiServer news;

    @Before
    public void startServer() throws Exception {
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        // Stopping frees the port for the next test's start.
        news.stop();
    }

    private static String text(View row, int id) {
        // Throws ClassCastException or NullPointerException if the id is not a TextView in the
        // given row, which fails the test.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ViewPagerAdapter pages(WeatherActivity activity) {
        // This is null until a forecast has been shown, which is why the waits check it before
        // counting pages.
        return (ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.weather_viewpager)).getAdapter();
    }

    private static String shownPlace(WeatherActivity activity) {
        // Searching from the decor view finds the header wherever it sits in the window.
        return text(activity.getWindow().getDecorView(), R.id.weather_location_name);
    }

    @Test
    public void locationFixShowsTheNearestPlacesForecastOneTabPerDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Coarse location is granted first, so the activity may read the fix that the shadow
        // LocationManager gets below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(61.45);
        fix.setLongitude(23.85);
        // The fix carries the current time, like a fresh reading.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // Both the place name and the pager are awaited, since either may appear first.
        waitFor(() -> "Tampere".equals(shownPlace(activity)) && pages(activity) != null);

        // The answer holds three days, and each day gives one pager page, one summary row and one
        // tab in the tab strip.
        assertEquals(3, pages(activity).getCount());
        ListView summary = activity.findViewById(R.id.weather_summary_list);
        assertEquals(3, summary.getAdapter().getCount());
        View day = summary.getAdapter().getView(0, null, summary);
        assertNotNull(((ImageView) day.findViewById(R.id.weatherDaySummarySymbol)).getDrawable());
        // The day summary shows the top temperature as a whole number with a degree sign.
        assertEquals("3°", text(day, R.id.weatherDaySummaryTop));
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.weather_tabs)).getChildAt(0);
        assertEquals(3, tabStrip.getChildCount());

        ListView today = (ListView) pages(activity).getView(0);
        View row = today.getAdapter().getView(1, null, today); // row 0 is the header
        // The row's symbol and wind arrow are looked up as "@drawable/NAME", which Robolectric's
        // resource table doesn't resolve (Android does), so only the texts are checked here.
        assertEquals("08:00", text(row, R.id.forecastTime));
        // Two numbers on separate lines, the second in parentheses.
        assertEquals("0\n(-3)", text(row, R.id.forecastTemperature));
        assertEquals("3 m/s", text(row, R.id.forecastWS));
        // The amount is shown with one decimal in millimetres, and the percentage is shown below
        // it in parentheses.
        assertEquals("0.0 mm\n(5 %)", text(row, R.id.forecastPrecipitation));
        assertEquals("70 %", text(row, R.id.forecastHumidity));
    }

    @Test
    public void aDismissedPlayServicesErrorLeavesNoDialogBehind() {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // A failed connection makes the activity show an error dialog, and idling lets that dialog
        // fragment appear.
        activity.onConnectionFailed(new ConnectionResult(2));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // After dismissal no fragment tagged "errordialog" may remain in the support fragment
        // manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("errordialog"));
    }

    @Test
    public void searchedPlaceShowsItsForecastAndANameWithNoMatchSaysSo() throws Exception {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        EditText search = activity.findViewById(R.id.weather_search_text);
        ListView places = activity.findViewById(R.id.weather_location_list);

        // A name with no match is answered with the weather_no_location toast, not with a list.
        search.setText("Atlantis");
        activity.findViewById(R.id.weather_search_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.weather_no_location), ShadowToast.getTextOfLatestToast());

        // A partial name gives a list of candidate places; here the server returns exactly one.
        search.setText("oul");
        activity.findViewById(R.id.weather_search_button).performClick();
        waitFor(() -> places.getVisibility() == View.VISIBLE && places.getAdapter() != null);
        assertEquals(1, places.getAdapter().getCount());
        // Picking the place loads its forecast, hides the candidate list and shows three day
        // pages.
        places.performItemClick(null, 0, 0);
        waitFor(() -> "Oulu".equals(shownPlace(activity)));
        assertEquals(View.GONE, places.getVisibility());
        assertEquals(3, pages(activity).getCount());
    }
}
