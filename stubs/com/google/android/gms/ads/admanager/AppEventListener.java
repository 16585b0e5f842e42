// Stand-in for Google Mobile Ads' AppEventListener (com.google.android.gms.ads.admanager;
// play-services-ads is not served).
package com.google.android.gms.ads.admanager;

/**
 * Hears the app events an ad sends.
 */
public interface AppEventListener {

    void onAppEvent(String name, String info);
}
