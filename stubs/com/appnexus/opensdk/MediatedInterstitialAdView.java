// Stand-in for the AppNexus/Xandr SDK's MediatedInterstitialAdView (com.appnexus.opensdk), which is
// not served.
package com.appnexus.opensdk;

import android.app.Activity;

/**
 * A mediation adapter for interstitials: the SDK makes it by class name, asks it for an ad, later
 * shows it and destroys it.
 */
public interface MediatedInterstitialAdView {

    void requestAd(MediatedInterstitialAdViewController adViewController, Activity activity,
                   String parameter, String uid, TargetingParameters targetingParameters);

    void show();

    boolean isReady();

    void destroy();

    void onPause();

    void onResume();

    void onDestroy();
}
