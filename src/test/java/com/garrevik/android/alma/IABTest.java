/*
 * Checks how IAB's consent queries read the JSON consent state kept under
 * IABTCF_Custom_CurrentState. refusing stores a state where every choice is granted except one.
 * answers then encodes six queries as a string of 1s and 0s, so each case shows which queries
 * depend on that one choice.
 */
package com.garrevik.android.alma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The consent queries answer from the consent state the page saved (IABTCF_Custom_CurrentState). */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshStartApp.class)
public class IABTest {

    /**
     * A state granting every purpose, special feature, custom purpose and vendor that the queries
     * below consult, so that every query answers true.
     */
    private static final String ALL = "{\"purposes\":{\"1\":true,\"2\":true,\"3\":true,\"4\":true,\"8\":true,\"9\":true},"
            + "\"specialFeatures\":{\"1\":true,\"2\":true},\"customPurposes\":{\"1\":true},"
            + "\"whiteListVendors\":{\"32\":true,\"361\":true,\"394\":true,\"755\":true},"
            + "\"nonTCFVendors\":{\"3\":true}}";

    /**
     * Each test's prefs are cleared afterwards, so every test starts with no stored consent.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void clear() {
        // Robolectric keeps IAB's preferences for later tests: leave them no consent.
        prefs.edit().clear().commit();
    }

    /** Personalised ads, ad location, ad id, DMP, UserReport and analytics: "1" allowed, "0" not. */
    private static String answers() {
        // The order fixes each character's position: personalised ads, ad location, ad id, DMP,
        // UserReport, analytics.
        boolean[] a = {IAB.canShowPersonalizedAds(), IAB.isLocationEnabledForAd(), IAB.canUseIDFAForAds(),
                IAB.canSendTrackingDataForDMP(), IAB.canSendTrackingDataForUserReport(), IAB.canSendAnalyticsData()};
        StringBuilder s = new StringBuilder();
        for (boolean b : a) {
            s.append(b ? '1' : '0');
        }
        return s.toString();
    }

    /** The answers when everything is consented but the one choice named. */
    private String refusing(String section, String id) throws Exception {
        JSONObject state = new JSONObject(ALL);
        // An empty section stores the full grant unchanged; refusing("", "") therefore yields
        // "111111".
        if (!section.isEmpty()) {
            // getJSONObject assumes the section exists in ALL; a section that does not exist
            // throws instead of adding it.
            state.getJSONObject(section).put(id, false);
        }
        prefs.edit().putString("IABTCF_Custom_CurrentState", state.toString()).commit();
        return answers();
    }

    @Test
    public void queriesAnswerFromTheStoredState() throws Exception {
        // With no stored state every query answers no. isGDPRApplies still answers true until
        // IABTCF_gdprApplies is stored as 0.
        assertEquals("000000", answers());
        assertTrue(IAB.isGDPRApplies());
        prefs.edit().putInt("IABTCF_gdprApplies", 0).commit();
        assertFalse(IAB.isGDPRApplies());

        assertEquals("111111", refusing("", ""));
        // Purpose 1 alone gates DMP, UserReport and analytics: "111000" leaves only the three ad
        // queries on.
        assertEquals("111000", refusing("purposes", "1"));
        assertEquals("011111", refusing("purposes", "2"));
        // Purposes 3 and 4 each turn off personalised ads and DMP, giving "011011".
        assertEquals("011011", refusing("purposes", "3"));
        assertEquals("011011", refusing("purposes", "4"));
        // Purpose 8 gates only analytics (last position) and purpose 9 only UserReport (fifth
        // position).
        assertEquals("111110", refusing("purposes", "8"));
        assertEquals("111101", refusing("purposes", "9"));
        // Special feature 1 gates ad location, while special feature 2 and custom purpose 1 each
        // gate DMP.
        assertEquals("101111", refusing("specialFeatures", "1"));
        assertEquals("111011", refusing("specialFeatures", "2"));
        assertEquals("111011", refusing("customPurposes", "1"));
        // Vendors 32 and 755 each turn off only the ad id query; 361 gates DMP, 394 UserReport,
        // and non-TCF vendor 3 analytics.
        assertEquals("110111", refusing("whiteListVendors", "32"));
        assertEquals("111011", refusing("whiteListVendors", "361"));
        assertEquals("111101", refusing("whiteListVendors", "394"));
        assertEquals("110111", refusing("whiteListVendors", "755"));
        assertEquals("111110", refusing("nonTCFVendors", "3"));
    }
}
