package com.garrevik.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.audienceproject.userreport.UserReport;
import com.garrevik.android.ad.DFPAdManager;
import com.garrevik.android.alma.AlmaCMP;
import com.garrevik.android.alma.CMPWebViewActivity;
import com.garrevik.android.alma.IAB;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * The application: holds the app context for classes without one, knows which activities are on
 * screen, and keeps the audience-measurement tracker.
 */
public class Garrevik extends Application {

    private static Context context;
    private static UserReport userReport;

    /**
     * Activities from their creation until they stop, and again from each restart.
     */
    private static final Set<Activity> startedActivities = new HashSet<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // First: static initialisers of other classes read it.
        context = getApplicationContext();

        Timber.plant(new Timber.DebugTree());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                startedActivities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities.add(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities.remove(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                startedActivities.remove(activity);
            }
        });

        userReport = new UserReport();
        DFPAdManager.getInstance().createAdPlacements(getString(R.string.ad_placement_policy));

        // Trackers follow the consent stored by an earlier run; the consent page opens when the
        // consent service asks for it.
        IAB.updateTrackingConfigurations();
        AlmaCMP.presentAlmaCMPIfRequired(this, new AlmaCMP.CMPCallback() {
            @Override
            public void onCMPInitializationDone(boolean canShowAlmaCMPWebView) {
                if (canShowAlmaCMPWebView) {
                    Intent intent = new Intent(context, CMPWebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    public static Context getAppContext() {
        return context;
    }

    public static UserReport getUserReport() {
        return userReport;
    }

    /**
     * True while the activity is on screen, and already during its onCreate; false once it has
     * stopped.
     */
    public static boolean isForeground(Activity activity) {
        return startedActivities.contains(activity);
    }

    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Opens the link in the external browser; a null or empty link is ignored.
     */
    public static void openURL(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean equalsWithNulls(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
