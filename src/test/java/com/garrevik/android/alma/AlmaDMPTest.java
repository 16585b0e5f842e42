package com.garrevik.android.alma;

import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.welredor.android.PageTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import servers.geo.GeoApiServer;
import servers.welredor.WelredorServer;

/** The DMP tracker as consent starts and stops it, against the Welredor stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApp.class)
public class AlmaDMPTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final WelredorServer welredor = new WelredorServer();

    /** Consent with the DMP vendor (361) as a save stores it, and a started tracker. */
    @Before
    public void startTracker() throws Exception {
        welredor.start(8091);
        prefs.edit().putString("IABTCF_Custom_CurrentState", "{\"whiteListVendors\":{\"361\":true},\"purposes\":{\"1\":true,\"2\":true,\"3\":true,\"4\":true},"
                + "\"specialFeatures\":{\"2\":true},\"customPurposes\":{\"1\":true}}").commit();
        IAB.updateTrackingConfigurations();
        waitFor(() -> AlmaDMP.getInstance().getWelredor() != null && welredor.getRequests().contains("POST /identify"));
    }

    @After
    public void stop() {
        AlmaDMP.getInstance().closeWelredor();
        ReflectionHelpers.setStaticField(LocationManager.class, "INSTANCE", null);
        prefs.edit().clear().commit();
        welredor.stop();
    }

    private JsonObject sent(String name) {
        return welredor.getEvents().values().stream().filter(e -> name.equals(e.get("name").getAsString())).findFirst().orElse(null);
    }

    /** A save without DMP consent closes the SDK; nothing more is sent and page views return null. */
    @Test
    public void consentWithoutDmpClosesTheTracker() throws Exception {
        PageTracker open = AlmaDMP.getInstance().trackPageView(app, "NewsCategory", "Urheilu");
        waitFor(() -> sent("page_view") != null);

        prefs.edit().putString("IABTCF_Custom_CurrentState", "{\"whiteListVendors\":{\"361\":false}}").commit();
        IAB.updateTrackingConfigurations();
        assertNull(AlmaDMP.getInstance().getWelredor());
        // A call the SDK began before the close may still reach the server: it is let in before the count.
        Thread.sleep(500);
        int requests = welredor.getRequests().size();
        // The page open at the change ends as MainBaseActivity ends it: its engagement is not sent.
        open.close();
        assertNull(AlmaDMP.getInstance().trackPageView(app, "NewsCategory", "Urheilu"));
        Thread.sleep(1500);
        assertEquals(requests, welredor.getRequests().size());
        assertNull(sent("page_engagement"));
    }

    /** A location fix is named by the geo service and DMP page views carry the names. */
    @Test
    public void pageViewsCarryTheNamedLocation() throws Exception {
        GeoApiServer geo = GeoApiServer.start(GeoApiServer.DEFAULT_PORT);
        try {
            Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(61.5);
            fix.setLongitude(23.8);
            // As MainBaseActivity hands on a fix.
            ReflectionHelpers.setStaticField(LocationManager.class, "INSTANCE", null);
            LocationManager.getInstance().setCurrentLocation(fix);
            LocationManager.getInstance().preloadGeoLocation();
            waitFor(() -> LocationManager.getInstance().getLocationApproximationRegion() != null);
        } finally {
            geo.stop();
        }
        assertNotNull(AlmaDMP.getInstance().trackPageView(app, "Weather"));
        waitFor(() -> sent("page_view") != null);
        JsonObject universal = sent("page_view").getAsJsonObject("properties").getAsJsonObject("universal");
        assertEquals("Tampere", universal.get("locationApproximationCity").getAsString());
        assertEquals("Pirkanmaa", universal.get("locationApproximationRegion").getAsString());
    }
}
