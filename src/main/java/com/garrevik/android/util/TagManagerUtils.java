/*
 * Logs app usage events to Firebase Analytics. Each static method builds a Bundle with one string
 * parameter and sends it under a fixed event name. The open-category, weather and TV guide methods
 * all use the "openCategory" event name and differ only in the category value. Those three also
 * record a screen view through the app's user report object.
 */
package com.garrevik.android.util;

import android.content.Context;
import android.os.Bundle;

import com.garrevik.android.Garrevik;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TagManagerUtils {
    /**
     * The private constructor means the class is only used through its static methods.
     */
    private TagManagerUtils() {
    }

    public static void pushOpenCategoryFromLinkEvent(Context context, String category) {
        // FirebaseAnalytics.getInstance hands back the shared instance for the app, so fetching it
        // on every call does not set up a new tracker each time.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("category", category);
        mFirebaseAnalytics.logEvent("openCategoryFromLink", params);
    }

    public static void pushOpenCategoryEvent(Context context, String category, String source, String subCategory) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("category", category);
        mFirebaseAnalytics.logEvent("openCategory", params);

        Garrevik.getUserReport().trackScreenView();
    }

    public static void pushLoadMoreEvent(Context context, String category) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("category", category);
        mFirebaseAnalytics.logEvent("categoryLoadMore", params);
    }

    public static void pushCategoryRefreshEvent(Context context, String category) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("category", category);
        mFirebaseAnalytics.logEvent("categoryRefresh", params);
    }

    /**
     * Sends the fixed category value "weather" under the same "openCategory" event as ordinary
     * categories, so analytics can count it alongside them.
     */
    public static void pushOpenWeatherEvent(Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString("category", "weather");
        mFirebaseAnalytics.logEvent("openCategory", params);

        Garrevik.getUserReport().trackScreenView();
    }

    public static void pushOpenTVGuideEvent(Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString("category", "tvGuide");
        mFirebaseAnalytics.logEvent("openCategory", params);

        Garrevik.getUserReport().trackScreenView();
    }

    public static void pushAddToReadingListEvent(Context context, String category) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString("category", category);
        mFirebaseAnalytics.logEvent("addToReadingList", params);
    }

    /**
     * The query goes under the key "searchQuery" rather than "category", unlike every other event
     * here.
     */
    public static void pushSearchEvent(Context context, String query) {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("searchQuery",query);

        mFirebaseAnalytics.logEvent("search", params);

    }
}
