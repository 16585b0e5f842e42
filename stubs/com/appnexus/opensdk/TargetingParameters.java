// Stand-in for the AppNexus/Xandr SDK's TargetingParameters (com.appnexus.opensdk), which is not
// served.
package com.appnexus.opensdk;

import android.location.Location;
import android.util.Pair;

import java.util.ArrayList;

/**
 * The targeting a mediated ad request carries to the mediation adapter.
 */
public class TargetingParameters {

    private final String age;
    private final Location location;
    private final ArrayList<Pair<String, String>> customKeywords;

    public TargetingParameters(String age, Location location, ArrayList<Pair<String, String>> customKeywords) {
        this.age = age;
        this.location = location;
        this.customKeywords = customKeywords;
    }

    public String getAge() {
        return age;
    }

    public Location getLocation() {
        return location;
    }

    public ArrayList<Pair<String, String>> getCustomKeywords() {
        return customKeywords;
    }
}
