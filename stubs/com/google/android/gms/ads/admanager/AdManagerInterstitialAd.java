// Stand-in for Google Mobile Ads' AdManagerInterstitialAd (com.google.android.gms.ads.admanager;
// play-services-ads is not served): no ad server is asked and show displays nothing.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;

import timber.log.Timber;

/**
 * An interstitial ad. load answers on the main thread: a request without an ad unit ID fails with
 * INVALID_REQUEST, any other loads an ad.
 */
public class AdManagerInterstitialAd {

    private final String adUnitId;

    private AdManagerInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty())
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.INVALID_REQUEST, "No ad unit ID"));
            else
                callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId));
        });
    }

    public void setAppEventListener(AppEventListener appEventListener) {
        // The stand-in ad sends no app events.
    }

    public void show(Activity activity) {
        Timber.d("Interstitial %s shown", adUnitId);
    }
}
