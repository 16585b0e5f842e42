// Stand-in for Google Mobile Ads' AdManagerInterstitialAdLoadCallback
// (com.google.android.gms.ads.admanager; play-services-ads is not served).
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

/**
 * Gets the answer of AdManagerInterstitialAd.load: the loaded ad or the error.
 */
public abstract class AdManagerInterstitialAdLoadCallback {

    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
