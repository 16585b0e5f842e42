// Stand-in for the AppNexus/Xandr SDK's MediatedAdViewController (com.appnexus.opensdk), which is
// not served.
package com.appnexus.opensdk;

import timber.log.Timber;

/**
 * Hears from a mediation adapter whether its ad loaded or failed.
 */
public class MediatedAdViewController {

    public void onAdLoaded() {
        Timber.d("Mediated ad loaded");
    }

    public void onAdFailed(ResultCode resultCode) {
        Timber.d("Mediated ad failed: %d: %s", resultCode.getCode(), resultCode.getMessage());
    }
}
