package com.appnexus.opensdk.mediatedviews;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.appnexus.opensdk.MediatedInterstitialAdView;
import com.appnexus.opensdk.MediatedInterstitialAdViewController;
import com.appnexus.opensdk.TargetingParameters;
import com.appnexus.opensdk.utils.StringUtil;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Mediation adapter for an Ad Manager interstitial. isReady turns true only after a successful
 * load callback.
 */
public class GooglePlayDFPInterstitial implements MediatedInterstitialAdView {

    private AdManagerInterstitialAd interstitialAd;
    private WeakReference<Activity> activityWeakReference;
    private GooglePlayAdListener adListener;

    @Override
    public void requestAd(MediatedInterstitialAdViewController adViewController,
                          Activity activity,
                          String parameter,
                          String id,
                          TargetingParameters targetingParameters) {
        // Initialize ad listener that listens to mediation response callbacks
        adListener = new GooglePlayAdListener(adViewController, super.getClass().getSimpleName());
        adListener.printToClog(String.format(" - requesting an ad: [%s, %s]", parameter, id));

        // A weak reference keeps the adapter from holding the activity alive between load and
        // show. show does nothing if the activity was collected.
        activityWeakReference = new WeakReference<>(activity);
        // Loading is asynchronous. interstitialAd stays null until onAdLoaded runs.
        AdManagerInterstitialAd.load(activity, id, buildRequest(targetingParameters), new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdManagerInterstitialAd adManagerInterstitialAd) {
                super.onAdLoaded(adManagerInterstitialAd);

                // Assign interstitialAd with received ad
                interstitialAd = adManagerInterstitialAd;

                // Set our ad listener to receive app events
                interstitialAd.setAppEventListener(adListener);

                // Notify mediation that the ad has been loaded
                adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                // Notify mediation that loading ad has failed
                adListener.onAdFailedToLoad(loadAdError);
                // Clearing the ad here keeps a failed reload from leaving an earlier ad reported
                // as ready.
                interstitialAd = null;
            }
        });
    }

    @Override
    public void show() {
        adListener.printToClog("show called");

        // Check if adView was loaded
        if (interstitialAd == null) {
            adListener.printToClogError("show called while interstitial ad view was null");
            return;
        }

        // Show ad if activity is not garbage collected
        if (activityWeakReference != null && activityWeakReference.get() != null) {
            interstitialAd.show(activityWeakReference.get());
            adListener.printToClog("interstitial ad shown");
        } else {
            adListener.printToClog("Activity already garbage collected");
        }
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null;
    }

    /**
     * targetingParameters must not be null.
     */
    private AdManagerAdRequest buildRequest(TargetingParameters targetingParameters) {
        AdManagerAdRequest.Builder adRequest = new AdManagerAdRequest.Builder();
        Bundle bundle = new Bundle();

        // Pass age of the user to DFP
        if (!StringUtil.isEmpty(targetingParameters.getAge())) {
            // Age goes into the same extras bundle, so a custom keyword named "Age" is merged with
            // it into a list.
            bundle.putString("Age", targetingParameters.getAge());
        }

        // Pass user location to DFP
        if (targetingParameters.getLocation() != null) {
            adRequest.setLocation(targetingParameters.getLocation());
        }

        // Handle targeting keywords
        for (Pair<String, String> pair : targetingParameters.getCustomKeywords()) {
            // content_url is sent as the request's content URL, never as an extra. An empty value
            // is dropped.
            if (pair.first.equals("content_url")) {
                if (!StringUtil.isEmpty(pair.second)) {
                    adRequest.setContentUrl(pair.second);
                }
            } else if (bundle.containsKey(pair.first)) { // Check if targeting key already exists
                ArrayList<String> tempList = new ArrayList<>();
                Object tempValue = bundle.get(pair.first);
                if (tempValue instanceof String) { // If the value is a string, add to temporary list and add duplicate value
                    tempList.add((String) tempValue);
                } else if (tempValue instanceof ArrayList) { // If the value is arraylist, add entire temp list and new value
                    tempList.addAll((ArrayList) tempValue);
                }
                tempList.add(pair.second);
                bundle.putStringArrayList(pair.first, tempList);
            } else {
                bundle.putString(pair.first, pair.second);
            }
        }

        // Add bundle to adRequest as network extras
        adRequest.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

        // finally return adRequest
        return adRequest.build();
    }

    @Override
    public void destroy() {
        // The listener is detached before the ad is dropped, so later app events no longer reach
        // mediation.
        if (interstitialAd != null) {
            interstitialAd.setAppEventListener(null);
            interstitialAd = null;
            adListener = null;
        }
    }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    @Override
    public void onDestroy() { destroy(); }
}
