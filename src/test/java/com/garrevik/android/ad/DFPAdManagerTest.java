package com.garrevik.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.appnexus.opensdk.SDKSettings;
import com.garrevik.android.alma.IAB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The placement policy: where a tab gets ads, and when the next one is preloaded. */
@RunWith(RobolectricTestRunner.class)
public class DFPAdManagerTest {

    private static final DFPAdManager ads = DFPAdManager.getInstance();

    private static List<Integer> placed(String tab) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < 40; i++)
            if (ads.shouldPlaceAd(tab, i)) positions.add(i);
        return positions;
    }

    private static List<Integer> preloadedBefore(String tab) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < 40; i++)
            if (ads.shouldPreloadAd(tab, i, 7) == 7) positions.add(i);
        return positions;
    }

    @Test
    public void policyGivesPositionsRepeatsAndPreloads() {
        assertTrue(ads.createAdPlacements(" Etusivu =10,3:12;broken;=4;Uusimmat=x,6:y;Lukulista=2:1"));

        assertEquals(Arrays.asList(3, 10, 22, 34), placed("ETUSIVU"));
        // A malformed index or repeat is dropped on its own; entries without a name or "=" are skipped.
        assertEquals(Arrays.asList(6), placed("Uusimmat"));
        assertEquals(Arrays.asList(), placed("broken"));
        assertEquals(Arrays.asList(), placed(""));
        // The ad at position p is preloaded at p - 3, also where repeats fall inside the look-ahead.
        assertEquals(Arrays.asList(0, 7, 19, 31), preloadedBefore("Etusivu"));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), preloadedBefore("Lukulista").subList(0, 5));

        ads.createAdPlacements("_default_=1:20");
        assertEquals(Arrays.asList(1, 21), placed("Urheilu"));
    }

    @Test
    public void adLocationIsOnWithItsConsentAndOffOnceWithdrawn() {
        // IAB keeps the preferences of the first application of this JVM.
        SharedPreferences consent = ReflectionHelpers.getStaticField(IAB.class, "sp");
        try {
            consent.edit().putString("IABTCF_Custom_CurrentState", "{\"specialFeatures\":{\"1\":true}}").commit();
            ads.updateApplicationInfo("");
            assertTrue(ReflectionHelpers.<Boolean>getStaticField(SDKSettings.class, "locationEnabled"));
            consent.edit().putString("IABTCF_Custom_CurrentState", "{\"specialFeatures\":{\"1\":false}}").commit();
            ads.updateApplicationInfo("");
            assertFalse(ReflectionHelpers.<Boolean>getStaticField(SDKSettings.class, "locationEnabled"));
        } finally {
            consent.edit().remove("IABTCF_Custom_CurrentState").commit();
        }
    }
}
