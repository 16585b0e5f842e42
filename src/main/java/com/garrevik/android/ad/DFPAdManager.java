/*
 * Holds the app-wide ad setup. It keeps per-screen placements parsed from a policy string by
 * createAdPlacements, plus the fixed ad unit IDs, the ad sizes for the current rotation and a
 * loading view. Placements are keyed by a trimmed, lower-cased proper name, and lookups fall back
 * to the "_default_" entry when a name has none. shouldPlaceAd and shouldPreloadAd both read a
 * placement's sorted positions and its repeat interval. The second one looks AD_PRELOAD_COUNT
 * positions ahead so that loading can start early. The shared instance pushes location and
 * test-mode settings to the AppNexus SDK when it is created and each time updateApplicationInfo
 * runs.
 */
package com.garrevik.android.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garrevik.android.Constants;
import com.garrevik.android.alma.IAB;
import com.garrevik.android.alma.LocationManager;
import com.appnexus.opensdk.AdSize;
import com.appnexus.opensdk.SDKSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DFPAdManager {

    public static final String DEFAULT_PLACEMENT = "_default_";
    private static final String[] AD_ID_LIST = {
            "21474387",
            "21474389",
            "21474391",
            "21474393",
            "21474395"
    };
    /**
     * How many positions ahead shouldPreloadAd looks; with 3, the check made at position 7
     * concerns position 10.
     */
    private static final int AD_PRELOAD_COUNT = 3;

    /**
     * Replaced as a whole by each createAdPlacements call with a non-empty policy, even when no
     * entry in it parses.
     */
    private Map<String, DFPAdPlacement> adPlacements = new HashMap<>();     // proper name / placement info

    private static DFPAdManager manager;


    private DFPAdManager() {
        updateApplicationInfo("");
    }

    public int getAdCount() {
        return AD_ID_LIST.length;
    }

    /**
     * Created lazily on the first call and reused afterwards; the constructor applies the SDK
     * settings at that moment.
     */
    public static DFPAdManager getInstance() {
        if(manager == null)
            manager = new DFPAdManager();

        return manager;
    }

    public void updateApplicationInfo(String iabCodes) {
        // Location is passed to the SDK only when IAB allows it for ads, and turned off without.
        SDKSettings.setLocationEnabled(IAB.isLocationEnabledForAd());
        if(IAB.isLocationEnabledForAd()) {
            SDKSettings.setLocation(LocationManager.getInstance().getCurrentLocation());
        }

        SDKSettings.enableTestMode(Constants.AD_TEST_MODE);
    }

    public Map<String, DFPAdPlacement> getAdPlacements() {
        return adPlacements;
    }

    /**
     * Looks up the trimmed, lower-cased name first, matching how createAdPlacements stores keys,
     * so " Home " finds "home"; a missing name falls back to the "_default_" placement, and null
     * is returned when neither exists.
     */
    public DFPAdPlacement getAdPlacement(String properName) {
        if(properName == null)
            return null;

        if(adPlacements == null)
            return null;

        DFPAdPlacement placement = adPlacements.get(properName.trim().toLowerCase());
        if(placement != null)
            return placement;

        placement = adPlacements.get(DEFAULT_PLACEMENT);
        if(placement != null)
            return placement;

        return null;
    }

    /**
     * Listed positions match directly; beyond the largest one, ads recur every repeat steps
     * counted from it. With positions 2,7 and repeat 5, positions 2, 7, 12 and 17 get ads, 9 does
     * not, and 4 is refused because it lies below 7 without being listed.
     */
    public boolean shouldPlaceAd(String properName, int position) {
        DFPAdPlacement placement = getAdPlacement(properName);
        if(placement == null)
            return false;

        // With an empty position list highest stays -1, so the repeat counts from -1: repeat 3
        // then places ads at 2, 5, 8.
        int highest = -1;
        for(Integer val : placement.getPlacements()) {
            if(val == position)
                return true;

            if(val > highest)
                highest = val;
        }

        if(position < highest)
            return false;

        int repeat = placement.getRepeat();
        // A repeat of zero or less, including the 0 left when the policy gave none, stops ads
        // after the last listed position and keeps the modulo below from dividing by zero.
        if(repeat < 1)
            return false;

        int diff = position - highest;
        return diff % repeat == 0;
    }

    /**
     * Mirrors shouldPlaceAd for position + AD_PRELOAD_COUNT, returning adNum for yes and -1 for
     * no. With positions 2,7 and repeat 5, position 4 returns adNum because 7 is listed, and
     * position 9 does too because 9 + 3 is 12, five past 7.
     */
    public int shouldPreloadAd(String properName, int position, int adNum) {
        DFPAdPlacement placement = getAdPlacement(properName);
        if(placement == null)
            return -1;

        int highest = -1;
        for(Integer val : placement.getPlacements()) {
            if(val == position + AD_PRELOAD_COUNT)
                return adNum;

            if(val > highest)
                highest = val;
        }

        if(position + AD_PRELOAD_COUNT < highest)
            return -1;

        int repeat = placement.getRepeat();
        if(repeat < 1)
            return -1;

        int diff = position - highest + AD_PRELOAD_COUNT;
        return (diff % repeat == 0 ? adNum : -1);
    }

    /**
     * Parses semicolon-separated entries such as "home=2,7:5;article=3": each name gets its listed
     * positions, and a ":n" suffix on the last position sets the repeat. Returns whether at least
     * one entry was stored.
     */
    public boolean createAdPlacements(String policy) {
        if(policy == null || policy.length() == 0)
            return false;

        // The map is replaced before parsing, so an unparseable policy leaves no placements at
        // all, while null or empty input keeps the previous ones.
        adPlacements = new HashMap<>();
        String[] parts = policy.split(";");
        if(parts.length == 0)
            return false;

        for(int outer = 0 ; outer < parts.length ; outer++) {
            String[] tmp = parts[outer].split("=");
            // Entries without exactly one "=" and a value after it, such as "home" or "home=", are
            // skipped.
            if(tmp.length != 2)
                continue;

            String properName = tmp[0].trim().toLowerCase();
            String[] indexes = tmp[1].split(",");
            if(properName.length() == 0 || indexes.length == 0)
                continue;

            DFPAdPlacement placement = new DFPAdPlacement();
            placement.setProperName(properName);
            List<Integer> positions = new ArrayList<>();

            for(int inner = 0 ; inner < indexes.length ; inner++) {
                try {
                    String val = indexes[inner];
                    // Only the last position may carry the repeat: "7:5" gives position 7 and
                    // repeat 5; a bad repeat such as "7:x" still keeps position 7, while "7:5:1"
                    // fails to parse as a whole and is dropped.
                    if(inner == indexes.length - 1) {
                        String[] arr = val.split(":");
                        if(arr.length == 2) {
                            val = arr[0];
                            try {
                                placement.setRepeat(Integer.parseInt(arr[1].trim()));
                            } catch (Exception e) {
                                // value malformed
                            }
                        }
                    }

                    // Non-numeric positions are dropped one by one, so "2,a,7" yields 2 and 7; an
                    // entry whose positions all fail is still stored with an empty list.
                    positions.add(Integer.parseInt(val.trim()));
                } catch (Exception e) {
                    // out of index / int parsing exception
                }
            }

            Collections.sort(positions);
            placement.setPlacements(positions);
            adPlacements.put(properName, placement);
        }

        return adPlacements.size() != 0;
    }

    /**
     * Logs each name with its positions joined by "/", for example "home: 2/7/"; the repeat value
     * is not printed.
     */
    public void printAdPlacements() {
        if(adPlacements == null || adPlacements.size() == 0) {
            Timber.d("*** No ad placements created.");
            return;
        }

        for(Map.Entry<String, DFPAdPlacement> entry : adPlacements.entrySet())
        {
            String positions = "";
            for (Integer val : entry.getValue().getPlacements())
                positions = positions.concat(val + "/");
            Timber.d("*** Ad placements %s: %s", entry.getKey(), positions);
        }
    }

    /**
     * Indexes at or past the list length return null; the index must not be negative.
     */
    public String getAdID(int position) {
        if(AD_ID_LIST.length == 0 || position >= AD_ID_LIST.length)
            return null;

        return AD_ID_LIST[position];
    }

    public ArrayList<AdSize> getAdSizes(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ArrayList<AdSize> sizes = new ArrayList<>();

        // Landscape rotations request only 300x250, while portrait offers six sizes, including
        // taller ones.
        if(display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270)
            sizes.add(new AdSize(300, 250));
        else {
            sizes.add(new AdSize(300, 250));
            sizes.add(new AdSize(300, 300));
            sizes.add(new AdSize(300, 431));
            sizes.add(new AdSize(300, 600));

            sizes.add(new AdSize(320, 250));
            sizes.add(new AdSize(320, 320));
        }

        return sizes;
    }

    /**
     * Builds a new full-size layout with a transparent view under a centered indeterminate
     * spinner; XandrAdWrapper removes non-AdView siblings of its banner when a request ends.
     */
    public View getProgressView(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams paramsRoot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(paramsRoot);

        View dimmer = new View(context);
        dimmer.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams paramsDimmer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsDimmer.addRule(RelativeLayout.CENTER_IN_PARENT);
        dimmer.setLayoutParams(paramsDimmer);
        layout.addView(dimmer);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams paramsProgress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsProgress.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(paramsProgress);
        layout.addView(progressBar);

        return layout;
    }

    /**
     * One parsed policy entry: the lower-cased proper name, its positions sorted ascending, and
     * the repeat interval, which stays 0 when no ":n" suffix was given.
     */
    public static class DFPAdPlacement {
        private String properName;
        private List<Integer> placements;
        private int repeat;

        public String getProperName() {
            return properName;
        }

        public void setProperName(String properName) {
            this.properName = properName;
        }

        public List<Integer> getPlacements() {
            return placements;
        }

        public void setPlacements(List<Integer> placements) {
            this.placements = placements;
        }

        public int getRepeat() {
            return repeat;
        }

        public void setRepeat(int repeat) {
            this.repeat = repeat;
        }
    }
}
