package com.garrevik.android.alma;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.geo.GeoApiServer;

/** Location naming: a fix is named by the geo GraphQL service through GetPointLocationQuery. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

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
        Location fix = new Location("network");
        fix.setLatitude(61.45);
        fix.setLongitude(23.85);
        LocationManager manager = LocationManager.getInstance();
        manager.setCurrentLocation(fix);
        manager.reloadGeoLocation(new LocationManager.GeoLocationCallback() {
            @Override public void onSucceed(String city, String region) { }
            @Override public void onFailure() { }
        });
        for (long end = System.currentTimeMillis() + 10000;
             manager.getLocationApproximationRegion() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals("Tampere", manager.getLocationApproximationCity());
        assertEquals("Pirkanmaa", manager.getLocationApproximationRegion());
    }
}
