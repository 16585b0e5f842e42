// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads; play-services-ads is not
// served).
package com.google.android.gms.ads;

/**
 * Told how an ad load went; each call does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
