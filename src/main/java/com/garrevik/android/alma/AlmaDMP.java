/*
 * Sends page-view events through a Welredor tracker, but only while IAB reports DMP consent.
 * initTracker must run first: it builds the tracker on a background thread and publishes it in the
 * volatile welredor field, which trackPageView reads. Until then, or after closeWelredor,
 * trackPageView returns null without sending. The overloads narrow down to one method that gathers
 * followed topics, login state, categories, tag and approximate location into nested
 * EventProperties.
 */
package com.garrevik.android.alma;

import android.content.Context;
import android.net.Uri;

import com.garrevik.android.util.UserPreferences;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.welredor.android.Alias;
import com.welredor.android.EventProperties;
import com.welredor.android.PageTracker;
import com.welredor.android.Welredor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * A lazily created singleton that holds the Welredor tracker, which exists only after consent has
 * been given and initialisation has finished.
 */
public class AlmaDMP {

    private volatile Welredor welredor = null;

    private static AlmaDMP INSTANCE;
    public static AlmaDMP getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AlmaDMP();
        }
        return INSTANCE;
    }
    private AlmaDMP() { }

    /**
     * Does nothing without DMP consent. Otherwise the tracker is built asynchronously, so
     * getWelredor can return null for a while after this call returns.
     */
    public void initTracker(Context context) {
        if (!IAB.canSendTrackingDataForDMP()) {
            Timber.d("*** initTracker: User has not consented. Skip initialization.");
            return;
        }

        // Fetching the advertising id may block, so it runs on a background thread.
        new Thread() {
            @Override
            public void run() {
                // When the advertising id cannot be fetched, the tracker is still built, with an
                // empty string as the alias value.
                String aaid;
                try {
                    aaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Timber.v("*** Failed to getAdvertisingIdInfo: %s", e.getLocalizedMessage());
                    aaid = "";
                }
                Timber.v("*** aaid: %s", aaid);
                Welredor built = new Welredor.Builder()
                        .context(context)
                        .workspaceId(UUID.fromString("00000000-0000-0000-0000-000000000000"))
                        .apiKey(UUID.fromString("00000000-0000-0000-0000-000000000001"))
                        .customAlias(Alias.create("am_aaid", aaid))
                        .build();
                // The tracker this one replaces is closed, and this one too when consent went
                // while it was built.
                synchronized (AlmaDMP.this) {
                    // closeWelredor is synchronized on this same monitor, so this nested call
                    // re-enters the lock. No other close or publish can run between closing the
                    // old tracker and storing the new one.
                    closeWelredor();
                    if (IAB.canSendTrackingDataForDMP()) {
                        welredor = built;
                    } else {
                        built.close();
                    }
                }
            }
        }.start();
    }
    /**
     * Null before initTracker's thread has finished, when consent was missing at build time, and
     * after closeWelredor.
     */
    public Welredor getWelredor() {
        return welredor;
    }

    /**
     * Setting the field to null after closing makes later trackPageView calls stop at the
     * not-ready check until initTracker runs again.
     */
    public synchronized void closeWelredor() {
        if (welredor != null) {
            welredor.close();
            welredor = null;
        }
    }

    /**
     * With no category given, the page type also serves as the only category. For example,
     * "frontpage" is sent as primaryCategory "frontpage" with empty subcategories.
     */
    public PageTracker trackPageView(Context context, String pageType) {
        return trackPageView(context, pageType, pageType);
    }
    public PageTracker trackPageView(Context context, String pageType, String category) {
        return trackPageView(context, pageType, category, null);
    }
    public PageTracker trackPageView(Context context, String pageType, String category, String tag) {
        return trackPageView(context, pageType, new ArrayList<>(Collections.singletonList(category)), tag);
    }
    public PageTracker trackPageView(Context context, String pageType, List<String> categories, String tag) {
        // Consent is checked before readiness, so without consent nothing is sent even if a
        // tracker object still exists.
        if (!IAB.canSendTrackingDataForDMP()) {
            Timber.d("*** trackPageViewWith: User has not consented. Skip sending page view data to DMP.");
            return null;
        }
        if (welredor == null) {
            Timber.d("*** trackPageViewWith: Welredor object is not ready yet.");
            return null;
        }

        UserPreferences userPreferences = new UserPreferences();
        Set<String> profileWhiteList = userPreferences.getProfileWhiteList();
        // A null profile whitelist and a null tag both become empty lists, so followedTopics and
        // tags are always sent, even when empty.
        List<String> followedTopics = Collections.emptyList();
        if (profileWhiteList != null) {
            followedTopics = new ArrayList<>(profileWhiteList);
        }
        for (String topic : followedTopics) {
            Timber.d("*** followedTopic: %s", topic);
        }
        List<String> tags = Collections.emptyList();
        if (tag != null) {
            tags = new ArrayList<>();
            tags.add(tag);
        }

        // add our own custom parameters as PROPS_UNIVERSAL
        EventProperties.Builder eventPropertiesUniversalBuilder = new EventProperties.Builder()
                .withStrings("followedTopics", followedTopics)
                .with("loginStatus", userPreferences.isLoggedIn())
                .with("pageType", pageType)
                .with("primaryCategory", categories.size() > 0 ? categories.get(0) : "")
                .with("subCategory", categories.size() > 1 ? categories.get(1) : "")
                .with("subCategory2", categories.size() > 2 ? categories.get(2) : "")
                .withStrings("tags", tags);

        // City and region are added only when LocationManager returns a value, so a missing
        // location leaves the keys out instead of sending null.
        String locationApproximationCity = LocationManager.getInstance().getLocationApproximationCity();
        if (locationApproximationCity != null) {
            eventPropertiesUniversalBuilder = eventPropertiesUniversalBuilder.with("locationApproximationCity", locationApproximationCity);
        }
        String locationApproximationRegion = LocationManager.getInstance().getLocationApproximationRegion();
        if (locationApproximationRegion != null) {
            eventPropertiesUniversalBuilder = eventPropertiesUniversalBuilder.with("locationApproximationRegion", locationApproximationRegion);
        }

        // The universal properties carry up to three category levels by index, with missing levels
        // sent as empty strings. For example, ["sport", "football"] gives primaryCategory sport,
        // subCategory football and an empty subCategory2. A null categories list throws at size().
        EventProperties eventPropertiesUniversal = eventPropertiesUniversalBuilder.build();
        // The custom properties travel nested under "universal", next to the ISP and geo info read
        // from EventProperties.
        EventProperties eventProperties = new EventProperties.Builder()
                .with("isp_info", EventProperties.getISP_INFO())
                .with("geo_info", EventProperties.getGEO_INFO())
                .with("universal", eventPropertiesUniversal)
                .build();

        Uri uri = Uri.parse("https://www.newsreader.example");
        // The first category, or an empty string, is passed together with the fixed site URI and a
        // null last argument, and the resulting PageTracker is returned to the caller.
        return welredor.trackPage(eventProperties, (categories.size() > 0 ? categories.get(0) : ""), uri, null);
    }
}
