// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), whose served
// versions need the Google Play services app: events go to the log (Timber).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import timber.log.Timber;

/**
 * One instance per process. Collection is on until turned off; events are logged only while it
 * is on.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled)
            Timber.d("Analytics event %s: %s", name, params);
    }
}
