// Stand-in for the AppNexus/Xandr SDK's NativeAdRequest (com.appnexus.opensdk), which is not
// served.
package com.appnexus.opensdk;

import android.util.Pair;

import java.util.ArrayList;

/**
 * A native ad request; it keeps the custom keywords added to it, in order, a key may repeat.
 */
public class NativeAdRequest {

    private final ArrayList<Pair<String, String>> customKeywords = new ArrayList<>();

    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new Pair<>(key, value));
    }

    public ArrayList<Pair<String, String>> getCustomKeywords() {
        return customKeywords;
    }
}
