// Stand-in for the AppNexus/Xandr SDK's BannerAdView (com.appnexus.opensdk), which is not served.
package com.appnexus.opensdk;

import android.content.Context;

import java.util.ArrayList;

/**
 * A banner slot. The placeholder never refreshes and runs nothing, so pause and resume have no
 * work; destroying the activity destroys the banner.
 */
public class BannerAdView extends AdView {

    public BannerAdView(Context context) {
        super(context);
    }

    /** The sizes the slot accepts; a load shows the first. */
    public void setAdSizes(ArrayList<AdSize> adSizes) {
        this.adSizes = adSizes;
    }

    public void setAutoRefreshInterval(int interval) {
        // The placeholder is shown once per loadAd; there is no refresh to time.
    }

    public void activityOnDestroy() {
        destroy();
    }

    public void activityOnPause() {
    }

    public void activityOnResume() {
    }
}
