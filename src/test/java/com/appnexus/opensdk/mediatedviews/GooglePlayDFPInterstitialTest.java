/*
 * Runs GooglePlayDFPInterstitial under Robolectric with AdManagerInterstitialAd shadowed. The
 * shadow records the request and the activity passed to show, while the real static load still
 * runs, and a Controller subclass records the adapter's loaded or failed report. The single test
 * first checks a successful load with age, location and keywords: content_url becomes the
 * request's content URL and the other keywords become network extras. It then checks an empty ad
 * unit id, which fails with INVALID_REQUEST and after which show does nothing. The shadow's fields
 * are static and outlive each call, so the test clears shownIn before the check that depends on
 * it.
 */
package com.appnexus.opensdk.mediatedviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.appnexus.opensdk.MediatedInterstitialAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.Arrays;

/** The AppNexus mediation adapter asks Ad Manager for an interstitial, reports back and shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayDFPInterstitialTest.ShadowInterstitialAd.class,
        instrumentedPackages = "com.google.android.gms.ads.admanager")
public class GooglePlayDFPInterstitialTest {

    /** Sees the request handed to the stand-in and the activity an ad is shown in, then lets the stand-in answer. */
    @Implements(AdManagerInterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * Static because load is static; it keeps the last request handed over.
         */
        static AdManagerAdRequest request;
        static Activity shownIn;

        /**
         * Records the request, then passes it to the real load, so the SDK's own callback reaches
         * the adapter.
         */
        @Implementation
        protected static void load(Context context, String adUnitId, AdManagerAdRequest adRequest,
                                   AdManagerInterstitialAdLoadCallback callback) {
            request = adRequest;
            reflector(Real.class).load(context, adUnitId, adRequest, callback);
        }

        /**
         * Replaces show, so nothing is displayed and only the activity is kept.
         */
        @Implementation
        protected void show(Activity activity) {
            shownIn = activity;
        }

        @ForType(AdManagerInterstitialAd.class)
        interface Real {
            @Static @Direct
            void load(Context context, String adUnitId, AdManagerAdRequest request, AdManagerInterstitialAdLoadCallback callback);
        }
    }

    /**
     * Keeps the adapter's reports instead of passing them on; waitFor polls these two fields.
     */
    private static class Controller extends MediatedInterstitialAdViewController {
        boolean loaded;
        ResultCode failure;

        @Override public void onAdLoaded() { loaded = true; }
        @Override public void onAdFailed(ResultCode resultCode) { failure = resultCode; }
    }

    /**
     * Idles the main looper at most 50 times and stops once a load or a failure is reported; the
     * assertions that follow catch a timeout.
     */
    private static void waitFor(Controller controller) {
        for (int i = 0; i < 50 && !controller.loaded && controller.failure == null; i++)
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsWithTargetingReportsAndShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Location location = new Location("gps");
        ArrayList<Pair<String, String>> keywords = new ArrayList<>(Arrays.asList(
                new Pair<>("content_url", "https://www.newsreader.example/a"),
                new Pair<>("primaryCategory_CT", "Urheilu"),
                new Pair<>("primaryCategory_CT", "Jalkapallo")));

        GooglePlayDFPInterstitial adapter = new GooglePlayDFPInterstitial();
        Controller controller = new Controller();
        // Age "35", the location and three keywords, two of them under the same key.
        adapter.requestAd(controller, activity, null, "/6499/interstitial", new TargetingParameters("35", location, keywords));
        waitFor(controller);

        assertTrue(controller.loaded);
        assertTrue(adapter.isReady());
        AdManagerAdRequest request = ShadowInterstitialAd.request;
        // content_url is taken from the keywords into the request itself and left out of the
        // extras.
        assertEquals("https://www.newsreader.example/a", request.getContentUrl());
        assertSame(location, request.getLocation());
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("35", extras.getString("Age"));
        // The two values under one key arrive as one list, in their original order.
        assertEquals(Arrays.asList("Urheilu", "Jalkapallo"), extras.getStringArrayList("primaryCategory_CT"));
        assertFalse(extras.containsKey("content_url"));

        adapter.show();
        assertSame(activity, ShadowInterstitialAd.shownIn);

        GooglePlayDFPInterstitial failing = new GooglePlayDFPInterstitial();
        Controller failed = new Controller();
        // An empty ad unit id with no targeting, which makes the load fail.
        failing.requestAd(failed, activity, null, "", new TargetingParameters(null, null, new ArrayList<>()));
        waitFor(failed);
        // The failure reaches onAdFailed; loaded stays false.
        assertEquals(ResultCode.INVALID_REQUEST, failed.failure.getCode());
        assertFalse(failing.isReady());
        // Cleared first because the static field still holds the activity from the first show.
        ShadowInterstitialAd.shownIn = null;
        // With no loaded ad, show never reaches the shadow, so shownIn stays null.
        failing.show();
        assertNull(ShadowInterstitialAd.shownIn);
    }
}
