// Stand-in for Google Mobile Ads' AdMobAdapter (com.google.ads.mediation.admob; play-services-ads is
// not served). Only its class is used, as the key of the request's network extras.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdMobAdapter implements MediationExtrasReceiver {
}
