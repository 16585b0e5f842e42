// Stand-in for Google Mobile Ads' MediationExtrasReceiver (com.google.android.gms.ads.mediation;
// play-services-ads is not served).
package com.google.android.gms.ads.mediation;

/**
 * Marks an ad network adapter that takes a bundle of extras with the request.
 */
public interface MediationExtrasReceiver {
}
