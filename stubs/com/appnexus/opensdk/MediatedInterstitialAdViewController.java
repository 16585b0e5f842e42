// Stand-in for the AppNexus/Xandr SDK's MediatedInterstitialAdViewController
// (com.appnexus.opensdk), which is not served.
package com.appnexus.opensdk;

/**
 * The controller handed to an interstitial mediation adapter.
 */
public class MediatedInterstitialAdViewController extends MediatedAdViewController {
}
