/*
 * Checks that a network fix reported by the platform is turned into a city and region name by the
 * geo service, which runs on a local port for each test. Opening the weather screen hands the fix
 * to LocationManager, which asks the service in the background; the test polls until a region
 * appears.
 */
package com.garrevik.android.alma;

import static org.junit.Assert.assertEquals;
import static com.garrevik.android.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.garrevik.android.activity.WeatherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.geo.GeoApiServer;

/** Location naming: the fix a MainBaseActivity gets is named by the geo GraphQL service. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    /**
     * A new server is started before each test and stopped after it, so the port is free again for
     * the next test.
     */
    private GeoApiServer geo;

    @Before
    public void startServer() throws Exception {
        geo = GeoApiServer.start(GeoApiServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        geo.stop();
    }

    @Test
    public void fixIsNamedAfterTheNearestPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the coarse location grant, the activity cannot read a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(64.9);
        fix.setLongitude(25.6);
        // The current time marks the fix as fresh rather than a stale last-known location.
        fix.setTime(System.currentTimeMillis());
        // The shadow system location service now reports this fix to whoever asks.
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        Robolectric.buildActivity(WeatherActivity.class).setup();
        LocationManager manager = LocationManager.getInstance();
        // Naming is asynchronous, so the test waits for the region before reading both names.
        waitFor(() -> manager.getLocationApproximationRegion() != null);
        assertEquals("Oulu", manager.getLocationApproximationCity());
        assertEquals("Pohjois-Pohjanmaa", manager.getLocationApproximationRegion());
    }
}
