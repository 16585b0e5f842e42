/*
 * Manages one banner ad slot whose unit ID is picked from DFPAdManager by adIndex.
 * createBannerView discards any previous banner, builds a new one with rotation-dependent sizes
 * and targeting keywords, and registers this object as its listener. The caller adds the view to a
 * layout and then calls loadBannerView. Both the loaded and the failed callbacks remove non-AdView
 * siblings of the banner and set isLoaded, so the flag means the request has finished. Because
 * clicks return their URL, onAdClicked opens it with a view intent.
 */
package com.garrevik.android.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garrevik.android.alma.AlmaDMP;
import com.garrevik.android.alma.IAB;
import com.appnexus.opensdk.ANClickThroughAction;
import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdSize;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;
import com.welredor.android.appnexus.AdViewUtils;

import java.util.ArrayList;

import timber.log.Timber;

public class XandrAdWrapper implements AdListener {

    private Context context;
    private int adIndex;
    private BannerAdView bannerView;
    private String adUnitId;
    private boolean isLoaded = false;
    private boolean isClosed = false;


    public XandrAdWrapper(Context context, int adIndex) {
        this.context = context;
        this.adIndex = adIndex;
    }

    /**
     * primaryCategoryName is sent as a content keyword on every request, and as a second keyword
     * only when personalized ads are allowed.
     */
    public BannerAdView createBannerView(String primaryCategoryName) {
        clearSelf();

        ArrayList<AdSize> filteredSizes = DFPAdManager.getInstance().getAdSizes(context);
        adUnitId = DFPAdManager.getInstance().getAdID(adIndex);

        bannerView = new ViewPagerAwareBannerAdView(context);
        bannerView.setPlacementID(adUnitId);
        bannerView.setAdSizes(filteredSizes);
        // An interval of 0 turns off auto-refresh, so a new ad comes only from another
        // loadBannerView call.
        bannerView.setAutoRefreshInterval(0);
        // RETURN_URL makes the SDK hand the click URL to onAdClicked(AdView, String) instead of
        // opening it itself.
        bannerView.setClickThroughAction(ANClickThroughAction.RETURN_URL);
        bannerView.addCustomKeywords("primaryCategory_CT", primaryCategoryName);

        if(IAB.canShowPersonalizedAds())
            bannerView.addCustomKeywords("primaryCategory_RE", primaryCategoryName);
        bannerView.addCustomKeywords("content_url", "www.appnexus.com");

        // Welredor targeting is added only with DMP tracking consent and a Welredor object
        // present.
        if(IAB.canSendTrackingDataForDMP() && AlmaDMP.getInstance().getWelredor() != null)
            AdViewUtils.addWelredorTargeting(bannerView,AlmaDMP.getInstance().getWelredor());

        RelativeLayout.LayoutParams paramsBannerView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsBannerView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        bannerView.setLayoutParams(paramsBannerView);

        bannerView.setAdListener(this);
        return bannerView;
    }

    /**
     * Does nothing before createBannerView; results arrive later through this listener.
     */
    public void loadBannerView() {
        if(bannerView == null)
            return;

        bannerView.loadAd();
    }

    /**
     * Resets the flags and ID; the old banner is removed and destroyed only when attached to a
     * parent, otherwise it stays referenced until createBannerView overwrites it.
     */
    private void clearSelf() {
        isLoaded = false;
        isClosed = false;

        adUnitId = null;

        if(bannerView == null)
            return;

        if(bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            bannerView.destroy();
            bannerView = null;
        }
    }

    // Remove any non-AdView views from the ad's parent, e.g. the progress view.
    private void removeProgressView(AdView view) {
        ViewGroup parent = (ViewGroup)view.getParent();
        if(parent == null)
            return;

        int count = parent.getChildCount();
        for(int i = 0 ; i < count ; i++) {
            View current = parent.getChildAt(i);
            if(!(current instanceof AdView))
                parent.removeView(current);
        }
    }


    // AdListener

    @Override
    public void onAdLoaded(AdView adView) {
        Timber.d("*** onAdLoaded: %s", adUnitId);

        // The creative size is only logged; the banner keeps its wrap-content layout.
        int finalAdWidth = adView.getCreativeWidth();
        int finalAdHeight = adView.getCreativeHeight();
        Timber.d("*** Received ad size: %d x %d", finalAdWidth, finalAdHeight);

        // Done in both result callbacks, so a loading view disappears whether or not an ad
        // arrives.
        removeProgressView(adView);
        isLoaded = true;
    }

    @Override
    public void onAdLoaded(NativeAdResponse nativeAdResponse) {
        Timber.d("*** onAdLoaded: nativeAdResponse: %s", adUnitId);
    }

    @Override
    public void onAdRequestFailed(AdView adView, ResultCode resultCode) {
        Timber.d("*** onAdRequestFailed: %s / %d: %s", adUnitId, resultCode.getCode(), resultCode.getMessage());

        removeProgressView(adView);
        // isLoaded is set on failure as well, so it tells callers that no request is pending, not
        // that an ad is shown.
        isLoaded = true;
    }

    @Override
    public void onAdExpanded(AdView adView) {
        Timber.d("*** onAdExpanded: %s", adUnitId);
    }

    @Override
    public void onAdCollapsed(AdView adView) {
        Timber.d("*** onAdCollapsed: %s", adUnitId);
    }

    @Override
    public void onAdClicked(AdView adView) {
        Timber.d("*** onAdClicked: %s", adUnitId);
    }

    @Override
    public void onAdClicked(AdView adView, String clickUrl) {
        Timber.d("*** onAdClicked: %s: %s", adUnitId, clickUrl);

        // Failures such as no app able to open the URL are caught and logged, so a click cannot
        // crash the app.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
            context.startActivity(intent);
        } catch (Exception e) {
            Timber.d("*** onAdClicked: Failed to open Ad browser: %s: %s", adUnitId, clickUrl);
        }
    }

    @Override
    public void onLazyAdLoaded(AdView adView) {
        Timber.d("*** onLazyAdLoaded: %s", adUnitId);
    }

    @Override
    public void onAdImpression(AdView adView) {
        Timber.d("*** onAdImpression: %s", adUnitId);
    }

    public BannerAdView getBannerView() {
        return bannerView;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public boolean isClosed() {
        return isClosed;
    }
}
